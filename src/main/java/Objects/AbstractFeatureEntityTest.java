/*
 * Declares an empty public class with no fields or methods.
 */
package Objects;

public class AbstractFeatureEntityTest {
}
