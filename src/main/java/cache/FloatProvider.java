/*
 * Produces float arrays from one value, in up and down variants.
 */
package cache;

public interface FloatProvider extends BaseFragment {
  float[] getValuesUp(float value);

  float[] getValuesDown(float value);
}
