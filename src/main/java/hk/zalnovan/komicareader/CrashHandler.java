/*
 * Default uncaught-exception handler installed by AppEntry: it prints the stack trace, then passes
 * the thread and the exception to the handler that was in place before.
 */
package hk.zalnovan.komicareader;

final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler previousHandler;
    
    CrashHandler(AppEntry entry, Thread.UncaughtExceptionHandler oldHandler) {
        this.previousHandler = oldHandler;
    }
    
    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        e.printStackTrace();
        
        this.previousHandler.uncaughtException(t, e);
    }
}
