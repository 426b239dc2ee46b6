// Small stand-in for Java Advanced Imaging's ColorQuantizerType, written for this project.
package javax.media.jai.operator;

public final class ColorQuantizerType {
    ColorQuantizerType() {
    }
}
