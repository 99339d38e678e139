// Stand-in for JIDE's CustomAnimation: the settings of a show/hide animation (type, effect, speed).
// Alert of this stand-in shows and hides at once; the settings are kept for the callers.
package com.jidesoft.animation;

public class CustomAnimation {

  private int type;
  private int effect;
  private int speed;

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public int getEffect() {
    return effect;
  }

  public void setEffect(int effect) {
    this.effect = effect;
  }

  public int getSpeed() {
    return speed;
  }

  public void setSpeed(int speed) {
    this.speed = speed;
  }
}
