/* Stand-in for the update manager's PatchIntegrityState: whether a patch file is intact and signed by a trusted signer. */
package com.adventnet.tools.update.installer;

public enum PatchIntegrityState {
    SUCCESS,
    FAILURE
}
