package app.di;

import b9.ValueProvider;

public interface ScopedProvider extends ValueProvider {}
