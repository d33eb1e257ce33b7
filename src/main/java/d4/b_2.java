package d4;

/** Exceptions: b = throwIfFatal, rethrows errors the VM cannot recover from. */
public final class b_2 {
    private b_2() {
    }

    public static void b(Throwable t) {
        if (t instanceof VirtualMachineError) {
            throw (VirtualMachineError) t;
        } else if (t instanceof LinkageError) {
            throw (LinkageError) t;
        }
    }
}
