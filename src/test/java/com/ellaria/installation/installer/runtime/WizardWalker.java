package com.ellaria.installation.installer.runtime;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Starts the installer (first argument Install) or the uninstaller (Uninstall) of the jar on the
 * class path in GUI mode and walks its screens with their buttons, as a person would. Each further
 * argument is one screen: "Title|action|action...", the actions being next, cancel, type:TEXT (into
 * the screen's first text field), radio:N (its N-th radio button) and dialog:BUTTON (answers the
 * dialog that comes up, whose message is printed as "dialog: MESSAGE"). The program's exit code
 * ends the run; 98 means a screen or a dialog did not come.
 */
public class WizardWalker {

  /**
   * The walker thread starts before the installer's main, so it is already polling while the
   * installer builds its first screen on the main thread.
   */
  public static void main(String[] pArgs) throws Exception {
    new Thread(() -> {
      try {
        // Index 0 chooses Install or Uninstall. Each later argument is one screen.
        for (int i = 1; i < pArgs.length; i++) {
          // The '|' is escaped because split takes a regex. Text typed with type: therefore cannot
          // contain '|'.
          walk(pArgs[i].split("\\|"));
        }
      } catch (Exception e) {
        e.printStackTrace();
        // Exits the whole JVM, because the installer would otherwise keep waiting on a screen.
        System.exit(98);
      }
    }).start();
    if ("Uninstall".equals(pArgs[0])) {
      Uninstall.main(new String[0]);
    } else {
      Install.main(new String[0]);
    }
  }

  private static void walk(String[] pScreen) throws Exception {
    // The title is matched as a substring, and only once the wizard reports its panel as
    // displayed.
    GraphicalWizard w = await("screen " + pScreen[0], () -> {
      for (Frame f : Frame.getFrames()) {
        if (f instanceof GraphicalWizard && f.isShowing() && ((GraphicalWizard) f).mPanelDisplayed
            && ((GraphicalWizard) f).mTitleLabel.getText().contains(pScreen[0])) {
          return (GraphicalWizard) f;
        }
      }
      return null;
    });
    for (int i = 1; i < pScreen.length; i++) {
      String action = pScreen[i];
      // For actions without ':', indexOf gives -1, so arg is the whole action ("next" gives
      // "next") and goes unused.
      String arg = action.substring(action.indexOf(':') + 1);
      if (action.equals("next")) {
        // A click before the state machine blocks waiting for input could be lost, so both
        // conditions must hold.
        await("Next", () -> w.getNextButton().isEnabled() && machineWaits() ? w : null);
        click(w.getNextButton());
      } else if (action.equals("cancel")) {
        click(w.getCancelButton());
      } else if (action.startsWith("type:")) {
        JTextField f = find(w.mPanelPane, JTextField.class, 0);
        SwingUtilities.invokeAndWait(() -> {
          f.setText(arg);
          if (SwingUtilities.getAncestorOfClass(JComboBox.class, f) != null) {
            f.postActionEvent(); // an editable combo box takes what is typed, as on Enter
          }
        });
      } else if (action.startsWith("radio:")) {
        // Zero-based, counting only showing radio buttons.
        click(find(w.mPanelPane, JRadioButton.class, Integer.parseInt(arg)));
      } else if (action.startsWith("dialog:")) {
        JDialog d = await("dialog", () -> {
          for (Window x : Window.getWindows()) {
            // focused: the dialog has also taken its shown event, which resets its answer
            if (x instanceof JDialog && x.isShowing() && x.getFocusOwner() != null) {
              return (JDialog) x;
            }
          }
          return null;
        });
        System.out.println("dialog: " + find(d, JOptionPane.class, 0).getMessage());
        // There is no bound: when no button has the text, find throws IllegalStateException, and
        // the run ends with 98.
        for (int n = 0; ; n++) {
          AbstractButton b = find(d, AbstractButton.class, n);
          if (arg.equals(b.getText())) {
            click(b);
            break;
          }
        }
        // The next action waits until the dialog is gone.
        await("dialog closed", () -> d.isShowing() ? null : d);
      }
    }
  }

  /** The wizard's state machine waits for a button: a click now is not lost. */
  private static boolean machineWaits() {
    // Detected by name only: a thread in WAITING with a method "block" of a class whose name ends
    // in "StateMachine".
    for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
      for (StackTraceElement s : e.getValue()) {
        if (s.getMethodName().equals("block") && s.getClassName().endsWith("StateMachine")
            && e.getKey().getState() == Thread.State.WAITING) {
          return true;
        }
      }
    }
    return false;
  }

  private static void click(AbstractButton pButton) {
    // A click that opens a modal dialog does not return until the dialog closes. Posting it with
    // invokeLater lets the walker go on and answer that dialog.
    SwingUtilities.invokeLater(pButton::doClick);
  }

  /** The pIndex-th component of the class in the tree, depth first. */
  private static <T> T find(Container pRoot, Class<T> pClass, int pIndex) {
    // A one-element array so the remaining count carries across the recursion.
    int[] left = {pIndex};
    T found = findIn(pRoot, pClass, left);
    if (found == null) {
      throw new IllegalStateException("no " + pClass.getSimpleName() + " #" + pIndex);
    }
    return found;
  }

  private static <T> T findIn(Container pRoot, Class<T> pClass, int[] pLeft) {
    for (Component c : pRoot.getComponents()) {
      // Only showing matches are counted. Post-decrement makes index 0 the first match.
      if (pClass.isInstance(c) && c.isShowing() && pLeft[0]-- == 0) {
        return pClass.cast(c);
      }
      // Matching containers are searched too; an editable JComboBox holds its text field inside.
      if (c instanceof Container) {
        T found = findIn((Container) c, pClass, pLeft);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static <T> T await(String pWhat, Callable<T> pCheck) throws Exception {
    // 600 checks 100 ms apart give about 60 seconds per wait.
    for (int i = 0; i < 600; i++) {
      FutureTask<T> check = new FutureTask<>(pCheck);
      SwingUtilities.invokeAndWait(check); // on the event thread, where the screens are built
      // An exception thrown by the check comes out here as an ExecutionException.
      T t = check.get();
      if (t != null) {
        return t;
      }
      Thread.sleep(100);
    }
    throw new IllegalStateException("timed out waiting for " + pWhat);
  }
}
