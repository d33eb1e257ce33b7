package z3;

/** Maybe: at most one value, completion or an error. Nothing subscribes to one here. */
public abstract class f_2<T> {
}
