// Small stand-in for Java Advanced Imaging's ROI, written for this project: only passed as null.
package javax.media.jai;

public class ROI {
}
