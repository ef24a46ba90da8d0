package app.di;

import b9.a_2;

public interface ScopedProvider extends a_2 {}
