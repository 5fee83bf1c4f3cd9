// Stand-in for the AndroidX data-binding runtime's DataBindingComponent (databinding-runtime is
// not served by any registry reached here; only databinding-common and viewbinding are). The
// data-binding compiler generates it as the holder of a layout's binding-adapter instances; this
// app's layouts use static adapters only, so it has no members.
package androidx.databinding;

public interface DataBindingComponent {
}
