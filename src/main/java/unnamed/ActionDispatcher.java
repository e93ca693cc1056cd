/*
 * Turns action 0 with type 0 into a Screen titled args[1] showing args[2] and queues it through
 * TaskQueue; other actions and types are ignored. A non-numeric args[0] throws
 * NumberFormatException from parseInt.
 */
package unnamed;

public final class ActionDispatcher implements EventListener {
    public final void onEvent(int action, String[] args) {
        switch (action) {
            case 0:
                int type = SaveRecord.parseInt(args[0]);
                String title = null, message = null;
                switch (type) {
                    case 0:
                        title = args[1];
                        message = args[2];
                        Screen s = new Screen();
                        s.setTitle(title);
                        s.setMessage(message);
                        TaskQueue.enqueue(s);
                }
        }
    }
}
