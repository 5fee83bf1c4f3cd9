package app.model2;

/**
 * What the warrant and CBBC data masters hand out for a symbol (cache.ProviderFactory).
 */
public interface ChartProvider {
}
