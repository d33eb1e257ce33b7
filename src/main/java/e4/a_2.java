package e4;

/** Action. */
public interface a_2 {
    void run() throws Exception;
}
