package unnamed;

/**
 * The options a transformation is given.
 */
public class Options {
}
