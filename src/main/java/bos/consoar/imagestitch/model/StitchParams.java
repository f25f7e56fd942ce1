/*
 * Carries the stitching settings into StitchTask, which reads them once in its constructor. There
 * diffThreshold is truncated to int, and mode 0 or 1 picks whether the later or the earlier image
 * of a pair loses the overlap rows.
 */
package bos.consoar.imagestitch.model;

public class StitchParams {
  double overlapRatio;
  double diffThreshold;
  int margin;
  int startOffset;
  int mode;

  public double getOverlapRatio() {
    return overlapRatio;
  }

  public void setOverlapRatio(double overlapRatio) {
    this.overlapRatio = overlapRatio;
  }

  public double getDiffThreshold() {
    return diffThreshold;
  }

  public void setDiffThreshold(double diffThreshold) {
    this.diffThreshold = diffThreshold;
  }

  public int getMargin() {
    return margin;
  }

  public void setMargin(int margin) {
    this.margin = margin;
  }

  public int getStartOffset() {
    return startOffset;
  }

  public void setStartOffset(int startOffset) {
    this.startOffset = startOffset;
  }

  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }
}
