package downloader;

/** The download dialog's downloader; the dialog only holds a field of this type. */
public class DownloadHelper {
}
