package bytes.io;

/**
 * The time limit a Sink or Source applies to its operations; this one sets none.
 */
public class Timeout {
}
