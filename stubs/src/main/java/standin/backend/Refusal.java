// Stand-in for the Bazzar backend, which is not in this repository: a refused request.
package standin.backend;

/** A request the stand-in backend refuses: answered with this HTTP status and message. */
final class Refusal extends Exception {

    final int status;

    Refusal(int status, String message) {
        super(message);
        this.status = status;
    }
}
