package shared;

/** The state ML Kit components share; the container hands out one instance to each of them. */
public class SharedComponent {
}
