package app.view;

/**
 * A view whose controller is shared by all views or kept for a group of them.
 */
public interface ScopedView {

    Kind getKind();

    enum Kind {
        SHARED,
        GROUP
    }
}
