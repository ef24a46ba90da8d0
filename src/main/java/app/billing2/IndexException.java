package app.billing2;

import android.net.Uri;

import com.bumptech.glide.load.data.DataFetcher;

/** Makes the fetcher that reads a local content Uri. */
public interface IndexException {
    DataFetcher newFetcher(Uri uri);
}
