/**
 * Type of three GameScreen fields that nothing reads or writes; it holds nothing.
 */
public final class GameObject {
}
