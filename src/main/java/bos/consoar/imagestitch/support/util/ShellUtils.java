/*
 * Runs shell commands in an sh or su process and collects the exit code and, on request, the
 * standard output and error text. The execCommand overloads all funnel into the array form. It
 * writes each command as a line, then exit, reads the output and waits for the process.
 * isRootAvailable uses it to run a trivial command under su.
 */
package bos.consoar.imagestitch.support.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 命令行相关
 *
 */
public class ShellUtils {

    /**
     * 检查 Root
     * @return true 获得Root权限
     */
    public static boolean isRootAvailable(){
        // A zero exit code from su means root was granted; a refused su gives another code, and a
        // failure to start it gives -1.
        final ShellUtils.CommandResult commandResult = execCommand("echo root", true, false);
        return commandResult.exitCode == 0;
    }

    /**
     * 执行shell命令
     * @param command 命令
     * @param isRoot 是否需要Root权限
     * @return {1:命令返回码; 2:命令成功信息; 3:命令错误信息}
     */
    public static CommandResult execCommand(String command, boolean isRoot) {
        // This short form always asks for the output text.
        return execCommand(new String[] {command}, isRoot, true);
    }

    /**
     * 执行shell命令
     * @param command 命令
     * @param isRoot 是否需要Root权限
     * @param isNeedResultMsg 是否需要将执行结果返回
     * @return {1:命令返回码; 2:命令成功信息; 3:命令错误信息}
     */
    public static CommandResult execCommand(String command, boolean isRoot, boolean isNeedResultMsg) {
        return execCommand(new String[] {command}, isRoot, isNeedResultMsg);
    }

    /**
     * 执行shell命令
     * @param commands        命令
     * @param isRoot          是否需要Root权限
     * @param isNeedResultMsg 是否需要将执行结果返回
     * @return {1:命令返回码; 2:命令成功信息; 3:命令错误信息}
     */
    public static CommandResult execCommand(String[] commands, boolean isRoot, boolean isNeedResultMsg) {
        int result = -1;
        // Null or empty input returns exit code -1 with no messages and starts no process.
        if (commands == null || commands.length == 0) {
            return new CommandResult(result, null, null);
        }

        Process process = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        StringBuilder successMsg = null;
        StringBuilder errorMsg = null;

        DataOutputStream os = null;
        try {
            // Starts su for root and plain sh otherwise; the commands are then fed through its
            // standard input.
            process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
            os = new DataOutputStream(process.getOutputStream());
            for (String command : commands) {
                // Null entries are skipped.
                if (command == null) continue;
                os.write(command.getBytes());
                // Each command ends with a newline so the shell runs it; the final exit makes the
                // shell end once all commands are read.
                os.writeBytes("\n");
                os.flush();
            }
            os.writeBytes("exit\n");
            os.flush();

            // Output is read before waiting, so a long output can't fill its pipe and stall the
            // command. When output is not requested, both messages stay null.
            if (isNeedResultMsg) {
                successMsg = new StringBuilder();
                errorMsg = new StringBuilder();
                successResult = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
                errorResult = new BufferedReader(
                        new InputStreamReader(process.getErrorStream()));
                // Standard output is read to its end before standard error. Lines are joined with
                // no separator, since readLine strips the line breaks.
                String s;
                while ((s = successResult.readLine()) != null) successMsg.append(s);
                while ((s = errorResult.readLine()) != null) errorMsg.append(s);
            }
            // Any exception, including a failed start, leaves the exit code at -1.
            result = process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (successResult != null) {
                    successResult.close();
                }
                if (errorResult != null) {
                    errorResult.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The process is destroyed in every case, after the streams are closed.
            if (process != null) {
                process.destroy();
            }
        }
        return new CommandResult(result, successMsg == null ? null : successMsg.toString(), errorMsg == null ? null : errorMsg.toString());
    }

    /** 执行Shell结果*/
    public static class CommandResult {

        /**
         * -1 when the process could not run or the input was empty; both messages are null when
         * output was not requested.
         */
        public int exitCode;//命令执行结果
        public String successMsg;//成功信息
        public String errorMsg;//错误信息

        public CommandResult(int result, String successMsg, String errorMsg) {
            this.exitCode = result;
            this.successMsg = successMsg;
            this.errorMsg = errorMsg;
        }

        public String toString() {
            return "CommandResult{" + "result=" + exitCode + ", successMsg='" + successMsg + '\'' + ", errorMsg='" + errorMsg + '\'' + '}';
        }
    }
}
