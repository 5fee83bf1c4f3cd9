package app.view;

/**
 * Binds views to the market-data container and releases them.
 */
public interface ViewHost {

    void bindView(View v);

    void destroyView(View v);
}
