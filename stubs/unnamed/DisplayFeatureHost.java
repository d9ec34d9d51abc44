// Stand-in for the Flutter view, which takes the window's display features.
package unnamed;

public interface DisplayFeatureHost {
   void setWindowInfoListenerDisplayFeatures(WindowLayoutSnapshot layout);
}
