package cordova.plugin.dirimg;

/** Implemented by DirImg to be told the status of its downloads. */
public interface DownloadStatus {
    /**
     * The argument is a boxed Boolean, so an implementer has to handle null as well.
     */
    void getStatus(Boolean check);
}
