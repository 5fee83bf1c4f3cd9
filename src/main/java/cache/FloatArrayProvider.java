/*
 * Both methods return a new five-element array with every slot set to the given value, so the up
 * and down results are identical.
 */
package cache;

public class FloatArrayProvider implements FloatProvider {

  @Override
  public float[] getValuesUp(float startingPoint) {
    return new float[]{startingPoint, startingPoint, startingPoint, startingPoint, startingPoint};
  }

  @Override
  public float[] getValuesDown(float startingPoint) {
    return new float[]{startingPoint, startingPoint, startingPoint, startingPoint, startingPoint};
  }
}
