/*
 * Two choices on an element failure: abort the whole transaction or skip only that element.
 */
package sessions.binding;

public interface ElementErrorHandling {
    enum FailureAction {
        ABORT_TRANSACTION,
        SKIP_ELEMENT
    }
}
