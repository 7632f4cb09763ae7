/*
 * Immutable pair of counts, copied and skipped, with value equality: two summaries are equal
 * exactly when both counts match, and toString shows both.
 */
package galnolix.obf;

public final class CpuDirectoryCaptureSummary {

    public final int copied;
    public final int skipped;

    public CpuDirectoryCaptureSummary(int copied, int skipped) {
        this.copied = copied;
        this.skipped = skipped;
    }

    @Override
    public final String toString() {
        return "CpuDirectoryCaptureSummary(copied=" + copied + ", skipped=" + skipped + ')';
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode returns the int itself, so (3, 1) hashes to 3*31+1 = 94; equal
        // summaries always get equal hashes.
        return (Integer.hashCode(copied) * 31) + Integer.hashCode(skipped);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CpuDirectoryCaptureSummary)) return false;
        CpuDirectoryCaptureSummary that = (CpuDirectoryCaptureSummary) other;
        if (copied != that.copied) return false;
        if (skipped != that.skipped) return false;
        return true;
    }


}
