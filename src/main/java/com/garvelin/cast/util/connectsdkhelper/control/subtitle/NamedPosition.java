package com.garvelin.cast.util.connectsdkhelper.control.subtitle;

/**
 * Equality and hash code depend only on the name. If you change any field, update "equals" and "hashcode" as well since it will
 * change behavior!
 */
public class NamedPosition {

  private String name;
  @SuppressWarnings("CanBeFinal")
  private long position;

  public NamedPosition(String name, long position) {
    this.name = name;
    this.position = position;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    NamedPosition that = (NamedPosition) o;

    return !(getName() != null ? !getName().equals(that.getName()) : that.getName() != null);

  }

  @Override
  public int hashCode() {
    return getName() != null ? getName().hashCode() : 0;
  }

  public String getName() {
    return name;
  }

  public long getPosition() {
    return position;
  }

}
