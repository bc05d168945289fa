// Stand-in for CameraX's UseCase (see README): what a camera is bound to do.
package androidx.camera.core;

public abstract class UseCase {
  private Integer boundLens;

  /** Set by the camera provider: the lens facing of the camera it is bound to, null once unbound. */
  public void setBoundLens(Integer lensFacing) {
    boundLens = lensFacing;
  }

  public Integer getBoundLens() {
    return boundLens;
  }
}
