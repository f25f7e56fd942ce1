/*
 * Runs real commands through ShellUtils.execCommand without root, checking the exit code and the
 * captured output and error text.
 */
package bos.consoar.imagestitch.support.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShellUtilsTest {

    @Test
    public void commandsRunInOneShellWithTheirOutput() {
        // X set by the first command is seen by the third, so all commands run in one shell, and
        // the null entry in between does not stop them.
        ShellUtils.CommandResult result = ShellUtils.execCommand(new String[]{"X=stitch", null, "echo $X"}, false, true);

        assertEquals(0, result.exitCode);
        // The output has no trailing newline; the long-output test's length check shows lines are
        // joined without separators.
        assertEquals("stitch", result.successMsg);
        assertEquals("", result.errorMsg);
    }

    @Test
    public void failingCommandReportsItsExitCodeAndError() {
        ShellUtils.CommandResult result = ShellUtils.execCommand("echo oops >&2; (exit 3)", false);

        assertEquals(3, result.exitCode);
        assertEquals("oops", result.errorMsg);
    }

    @Test(timeout = 20000)
    public void outputLongerThanThePipeIsReadInFull() {
        // 20000 lines is more output than a pipe buffer holds, and the timeout turns a hang into a
        // failure.
        ShellUtils.CommandResult result = ShellUtils.execCommand("yes stitch | head -n 20000", false);

        assertEquals(0, result.exitCode);
        assertEquals(20000 * "stitch".length(), result.successMsg.length());
    }

    @Test
    public void outputIsLeftOutUnlessAskedFor() {
        ShellUtils.CommandResult result = ShellUtils.execCommand("echo hidden", false, false);

        assertEquals(0, result.exitCode);
        assertNull(result.successMsg);
        assertNull(result.errorMsg);
    }

    @Test
    public void noCommandStartsNoShell() {
        ShellUtils.CommandResult result = ShellUtils.execCommand(new String[0], false, true);

        // With no commands, no shell runs, the exit code is -1 and both messages are null.
        assertEquals(-1, result.exitCode);
        assertTrue(result.successMsg == null && result.errorMsg == null);
    }
}
