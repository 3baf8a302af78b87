/*
 * Raised by EulaUnit while the current licence agreement hasn't been accepted; the solvers show
 * EulaFragment for it.
 */
package com.pelvatix.jibe.units;

import com.pelvatix.jibe.SolvableException;

public class EulaException extends SolvableException {
    private static final long serialVersionUID = 1L;

    public EulaException() {
        super("License agreement", "Please read and accept the license agreement.", null);
    }
}
