/*
 * Declares an empty public class with no fields or methods.
 */
package da;

public class AgentWorkManager {
}
