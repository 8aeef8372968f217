package app.res;

// Attribute resource ids.
public abstract class ResourceIds {
   public static final int[] IDS = new int[]{2130903300};
}
