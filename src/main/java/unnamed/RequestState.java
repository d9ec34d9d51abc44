/*
 * Mutable per-request record bound to a parent registry; starts visible and unpinned, other fields
 * unset.
 */
package unnamed;

import java.util.List;

public final class RequestState {
   public List entries;
   public boolean visible = true;
   public boolean pinned = false;
   public final ParentRegistry parent;
   public ChannelSink owner;
   public String name;

   public RequestState(ParentRegistry parent) {
      this.parent = parent;
   }
}
