/*
 * Holds a fixed reload id, zero from the no-argument constructor, and a settable in-place proxy
 * flag.
 */
package org.netbeans.reload;

public class StaticMetaInfo {
  public boolean isInPlaceProxy;
  private final int reloadId;

  
  public void asInplaceProxy() {
    isInPlaceProxy = true;
  }

  public StaticMetaInfo(int reloadId) {
    this.reloadId = reloadId;
  }

  public StaticMetaInfo() {
    this.reloadId = 0;
  }

}
