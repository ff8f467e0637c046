package com.ibm.ws.detect.running.process.v80;

import com.ibm.cic.agent.core.api.IAgent;
import com.ibm.cic.agent.core.api.IAgentJob;
import com.ibm.cic.agent.core.api.IMLogger;
import com.ibm.cic.agent.core.api.IProfile;
import com.ibm.cic.common.core.model.ISelectionExpression;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Selection expression that fails when files under the profile's install location appear to be in
 * use, as reported by a bundled detectprocess executable.
 */
public class DetectRunningProcessSelector implements ISelectionExpression {

	private String m_sEclipseCmd = null;

	private static final String S_EMPTY = "";
	
	private static final String ARGS = "args.";
	private static final String ARGSLIST_PROPERTIES = "argslist.properties";
	/**
	 * Not final: a subclass constructor sets its own plugin id, whose files that instance uses.
	 */
	protected String PLUGIN_ID = "com.ibm.ws.detect.running.process.v80";
	
	private static final String DETECTPROCESS_WIN = "detectprocess.exe";
	private static final String DETECTPROCESS_UNIX = "detectprocess.sh";
	private static final String JAVA_OS_PROPERTY = "os.name";
	private static final String WINDOWS_PATTERN = "^.*windows.*$";
	private static final String WINDOWS = "windows";
	
	/**
	 * Milliseconds; repeated evaluations of the same install location within this window return OK
	 * without re-running the check.
	 */
	private static final int DEFAULT_DELAY = 1000;
	
	/**
	 * The octal and symbolic forms describe the same mode, so chmod to 775 makes ls -l show
	 * rwxrwxr-x.
	 */
	private static final String DETECT_PROCESS_SCRIPT_PERMISSION_NUM = "775";
	private static final String DETECT_PROCESS_SCRIPT_PERMISSION_ALPHA = "rwxrwxr-x";
	/**
	 * Split on whitespace by bindCommandWithArguments before the arguments are put in, so a path
	 * containing spaces stays one argument.
	 */
	private static final String CHECK_PERMISSION_COMMAND = "ls -l %1$s";
	private static final String CHANGE_PERMISSION_COMMAND = "chmod %2$s %1$s";
	
	/**
	 * Distinct from the RC_ values: these are results of the check, while RC_ values are exit
	 * codes and permission results.
	 */
	private static final int RUNNING_PROCESS_DETECTED = 0;
	private static final int RUNNING_PROCESS_NOT_DETECTED = 1;
	private static final int RUNNING_PROCESS_CANNOT_BE_DETECTED = 2;
	
	private static final int RC_OK = 0;
	private static final int RC_FAIL = 1;
	private static final int RC_ERROR = 2;
	
	/**
	 * Static and shared by both permission helpers; each call resets it to null before reading
	 * command output.
	 */
	private static String execCommandOutput = null;
	private static final String S_EOLN = "\n";
	
	/**
	 * Static, so the throttle applies across all instances in the JVM.
	 */
	private static long lastExecuteTime = 0;
	private static String installLocation = null;
	
	/**
	 * Shut off detecting running process if this is set to true
	 */
    private final String S_DISABLE_DETECT_RUNNING_PROCESS = "was.install.disable.detect.running.process";

	@Override
	public IStatus evaluate(EvaluationContext context) {
		
		// The system property override is checked before anything else, so it bypasses even the
		// profile lookup.
		if (skipChecking()) {
			IMLogger.getGlobalLogger().debug("DetectRunningProcessSelector.evaluate : user specified to skip checking for running process, return OK status");
			return Status.OK_STATUS;
		}
		
		IMLogger.getGlobalLogger().debug(getClass().getName() + " - evaluate()");
		
		IProfile profile = getProfile( context );	
		if( profile == null ){
			IMLogger.getGlobalLogger().debug("DetectRunningProcessSelector.evaluate : profile is null, return OK status");
			return Status.OK_STATUS;
		}
		
		String thisInstallLocation = profile.getInstallLocation();
		
		if (thisInstallLocation == null) {
			IMLogger.getGlobalLogger().debug("DetectRunningProcessSelector.evaluate : install location is null, return OK status");
			return Status.OK_STATUS;
		}
		
		Date currentTime = new Date();
		
		// Starts at 0, so the first evaluation always runs the check.
		long timeElapsed = currentTime.getTime() - lastExecuteTime;
		
		IMLogger.getGlobalLogger().debug("Time elapsed since last run: " + timeElapsed);
		
		// Both conditions must hold: a different install location is checked immediately, even
		// within the delay.
		if( timeElapsed < DEFAULT_DELAY && thisInstallLocation.equals(DetectRunningProcessSelector.installLocation)) {
			return Status.OK_STATUS;
		}
		
		IAdaptable info = (IAdaptable)context;
		IAgent agent = info.getAdapter(IAgent.class);
		IAgentJob job = info.getAdapter(IAgentJob.class);
		
		//remember the current install location
		DetectRunningProcessSelector.installLocation = thisInstallLocation;
		
		boolean checkRPPrequisite = true;
		// In silent mode the check always runs. Otherwise it runs in only one of the prerequisite
		// and non-prerequisite passes: for uninstalls and fixes during prerequisite checking,
		// otherwise outside it.
		if( !isSilent() ){
			if( job.isUninstall() || isFixBeingInstalled(job) )
				checkRPPrequisite = agent.isCheckingPrerequisites();
			else
				checkRPPrequisite = !agent.isCheckingPrerequisites();		
		}

		if( checkRPPrequisite ){
			//now do the check for the process running
			int isRunning = isRunningProcessDetected();
			
			switch( isRunning ){
			
				case RUNNING_PROCESS_DETECTED:
					return new Status( IStatus.ERROR, PLUGIN_ID, RUNNING_PROCESS_DETECTED, Messages.running_process_message, null );
				case RUNNING_PROCESS_NOT_DETECTED:
					break;
				case RUNNING_PROCESS_CANNOT_BE_DETECTED:
					return new Status( IStatus.ERROR, PLUGIN_ID, RUNNING_PROCESS_CANNOT_BE_DETECTED, Messages.cannot_detect_running_process_message, null );
			}
		}
		
		// Reached only when the check was skipped or reported nothing running. After a detected or
		// undetectable result, lastExecuteTime is not updated, so the next call within the delay
		// still re-checks.
		lastExecuteTime = new Date().getTime();
		
		return Status.OK_STATUS;
	}
	
	private int isRunningProcessDetected() {
		
		IMLogger.getGlobalLogger().debug( getClass().getName() + " - isRunningProcessDetected()" );
		
		// An install directory that does not exist yet has nothing that could be running.
		File installDir = new File( installLocation );
		
		if( !installDir.exists() ) return RUNNING_PROCESS_NOT_DETECTED;
		
		IMLogger.getGlobalLogger().debug( "isRunningProcessDetected() - installLocation: " + installLocation );
		
		String propertiesFilePath = getPluginLocation( PLUGIN_ID ).concat( File.separator ).concat(ARGSLIST_PROPERTIES);
		Properties properties = new Properties();
		
		try {
			// A missing properties file leaves the table empty, which leads to the not-found
			// branch below, so the check is skipped rather than failed.
			try (FileInputStream in = new FileInputStream( propertiesFilePath )) {
				properties.load( in );
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// Key is "args." plus the lowercase OS name from the platform, for example "args.linux".
		String argsKey = ARGS.concat( Platform.getOS().toLowerCase());
		
		//all Windows variants share one key
		
		if ( isWindows() ) {
			argsKey = ARGS.concat(WINDOWS);
		}
		
		IMLogger.getGlobalLogger().debug( "isRunningProcessDetected() - argsPropertyName: " + argsKey );
		
		if( properties.getProperty( argsKey ) == null ) {
			IMLogger.getGlobalLogger().info( "isRunningProcessDetected() - argsPropertyName: " + argsKey + " Was not found in args.properties.  This OS is probably not supported, skipping checking for running processes" );
			return RUNNING_PROCESS_NOT_DETECTED;
		}
		
		else if( properties.getProperty( argsKey ).equals( S_EMPTY ) ) {
			IMLogger.getGlobalLogger().debug( "isRunningProcessDetected() - argsPropertyName: " + argsKey + " had an empty value in args.properties.  This means that there are no processes to check, skipping checking for running processes" );
			return RUNNING_PROCESS_NOT_DETECTED;
		}
		
		// Entries are separated by semicolons and relative to the install location, for example
		// "bin/a;bin/b" gives two paths under installLocation.
		String [] processNames = properties.getProperty( argsKey ).split( ";" );
		String processes[] = new String[processNames.length];
		
		for(int i=0;i<processNames.length;i++) {
			processes[i] = installLocation.concat( File.separator ).concat( processNames[i] );
		}

		return checkRunningProcess( processes );
	}

	private IProfile getProfile(EvaluationContext context) {
			if(!(context instanceof IAdaptable))
			{
				return null;
			}
			
			Object adapter = ((IAdaptable)context).getAdapter(IProfile.class);
			if(!(adapter instanceof IProfile))
			{
				return null;
			}

			return (IProfile)adapter;
	}

	/**
	 * Gets the location on disk of the root directory of a plugin.
	 * 
	 * @param pluginName The plugin id of the bundle.
	 * @return The OS path of the plugin's root directory or null if it
	 * cannot be located.
	 */
	private String getPluginLocation( String pluginName )
	{
		IMLogger.getGlobalLogger().debug( getClass().getName() + " - getPluginLocation()" );
		
		String pluginPathString = null;

		// The bundle root is located by the separator path; a null result makes this method return
		// null.
		final URL pluginFileLocation = FileLocator.find( Platform.getBundle( pluginName ), new Path( File.separator ), null );
	
		if( pluginFileLocation != null )
		{
			try
			{
				URL fileURL = FileLocator.toFileURL( pluginFileLocation );
				IPath path = new Path( fileURL.getPath() );
				pluginPathString = path.toOSString();
				IMLogger.getGlobalLogger().debug( "pluginPath: " + pluginPathString );
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}
		return pluginPathString;
	}

	
	private int checkRunningProcess( String processes[] ) {
		IMLogger.getGlobalLogger().debug( getClass().getName() + " - checkRunningProcess()" );
		try {
			Process p = runDetectProcess(processes);
			
			//no detect command available, the check cannot be done
			if(p == null){
				return RUNNING_PROCESS_CANNOT_BE_DETECTED;
			}
			
			// Blocks until detectprocess exits. Any nonzero exit code counts as a running process,
			// not only a specific one.
			int rc = p.waitFor();
			
			if( rc != RC_OK )
			{
				//return running process detected
				return RUNNING_PROCESS_DETECTED;
			}
			else
			{
				// Output is read only when debug logging is on and the exit code is 0.
				if( IMLogger.getGlobalLogger().isDebugLoggable())
				{
					IMLogger.getGlobalLogger().debug( "checkRunningProcess() - returnCode: " + rc );
					BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
					String line = null;
	
					while ((line = stdInput.readLine()) != null) {
						line = line.trim();
						IMLogger.getGlobalLogger().debug( "checkRunningProcess() - line: " + line );
					}
				}	
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		//by default, return no running process detected
		return RUNNING_PROCESS_NOT_DETECTED;
	}

	/**
	 * Run an external executable, detectprocess, for the purpose of detecting
	 * whether a process is currently running from a particular script.
	 * 
	 * @param scripts A list of scripts for which to check whether their
	 * processes are currently running.
	 * @return The process handle of the command executed, or null if the
	 * detectprocess command cannot be used.
	 * @throws IOException If an IO error occurs when executing the command.
	 */
	private Process runDetectProcess( String[] scripts ) throws IOException {
		// Slot 0 holds the command and slots 1..n hold the absolute paths of the scripts.
		String[] cmd = new String[scripts.length + 1];
		
		//get the location of the detectprocess command
		String detectProcessCommandPath = getDetectProcessCommandPath();
		
		//the detectprocess command is not usable, nothing to run
		if(detectProcessCommandPath == null){
			return null;
		}
		
		cmd[0] = detectProcessCommandPath;
		
		for( int i = 0; i < scripts.length; i++){

			IMLogger.getGlobalLogger().debug("path: " + scripts[i]);
			cmd[i+1] = new File(scripts[i]).getAbsolutePath();
		}
		
		return Runtime.getRuntime().exec( cmd );
	}

	/**
	 * Determines the path on disk of the detectprocess command based on the
	 * current operating system.
	 * 
	 * @return String The path on disk to the detectprocess command
	 */
	private String getDetectProcessCommandPath() {

		IMLogger.getGlobalLogger().debug(getClass().getName() + " - getDetectProcessCommandPath()");
	
		// Stays null when the executable is missing, so the check cannot be done.
		String detectProcessCommandPath = null;
		String exeDetectProcessCommand = DETECTPROCESS_UNIX;
	
		if (isWindows()) {
			exeDetectProcessCommand = DETECTPROCESS_WIN;
		}
		
		File executableFile = new File( getPluginLocation(PLUGIN_ID), exeDetectProcessCommand );
	
		if( executableFile.exists() && executableFile.isFile() ) {
			
			try {
				
				detectProcessCommandPath = executableFile.getCanonicalPath();
			
				// On Unix the script must be executable. The permission is checked by parsing ls
				// output and repaired with chmod when it differs.
				if (!isWindows()) {
					
					int return_code = isFileThisPermission( detectProcessCommandPath, DETECT_PROCESS_SCRIPT_PERMISSION_ALPHA);
					
					// RC_FAIL here means the mode string was not found in the ls output.
					if (return_code == RC_FAIL) {
						
						IMLogger.getGlobalLogger().debug("Detect process script does not have the preset permission: " + detectProcessCommandPath);
					
						return_code = changeFilePermission(detectProcessCommandPath, DETECT_PROCESS_SCRIPT_PERMISSION_NUM);
					
						if (return_code == RC_FAIL) {
						
							IMLogger.getGlobalLogger().debug("User cannot change permission of detect process script: " + detectProcessCommandPath);
						
							return null;
						}
						//the script file successfully changes to its default permission
						else{
						
							IMLogger.getGlobalLogger().debug("Detect process script has default permission set.");
						}	
					}
					//the permission of the detect process script could not be read
					else if (return_code == RC_ERROR) {
					
						IMLogger.getGlobalLogger().debug("Can not get the permission of the detect process script.");
					
						return null;
					}
					
				}
				
			}
			catch(IOException e ) {
			
				IMLogger.getGlobalLogger().warning( e.getLocalizedMessage() );
				return null;
			
			}
		}
		IMLogger.getGlobalLogger().debug("getDetectProcessCommandPath() - detectProcessCommandPath: " + detectProcessCommandPath);
		return detectProcessCommandPath;
	}

	/**
	 * Checks the System property was.install.disable.detect.running.process.
	 *  
	 * @return boolean True if the property is set to "true", in which case
	 * checking for running processes is turned off.
	 */
	private boolean skipChecking() {
	
		IMLogger.getGlobalLogger().debug(getClass().getName() + " - skipChecking()");
	
	  	String disableDetectProcess = System.getProperty( S_DISABLE_DETECT_RUNNING_PROCESS );
		boolean skip = Boolean.valueOf(disableDetectProcess).booleanValue();
		IMLogger.getGlobalLogger().debug("System.getProperty(\"was.install.disable.detect.running.process\"): " + disableDetectProcess);
		IMLogger.getGlobalLogger().debug("Boolean.valueOf(property).booleanValue(): " + skip);
	
		return skip;
	}
	
	/**
	 * Determines whether the IM agent is running on Windows or not.
	 * 
	 * @return True if running on Windows, false otherwise
	 */
	private boolean isWindows() {
		// A match on "windows" anywhere in the lowercase OS name counts, so every Windows variant
		// is covered.
		String currentOS = System.getProperty(JAVA_OS_PROPERTY ).toLowerCase();
	
		if (Pattern.matches(WINDOWS_PATTERN, currentOS))
			return true;
		else
			return false;		
	}
	
	private boolean isSilent(){
		
		// Cached after the first read. This assumes eclipse.commands is set; if it is null the
		// next line throws.
		if( m_sEclipseCmd == null ) m_sEclipseCmd = System.getProperties().getProperty("eclipse.commands");
		
		// Silent means "-silent" appears anywhere in the launcher command text.
		return m_sEclipseCmd.indexOf("-silent") >=0;
	}
	
	private boolean isFixBeingInstalled( IAgentJob job ){
		//if fix is being installed, job offering is null
		if( job.getOffering() == null ) return true;
		return false;
	}
	
	/**
	 * Executes a file system related command.
	 * @param args The command (executable) and arguments to the command for 
	 * execution.
	 * @return The Process object to start checking the output returned by the
	 * executed command.
	 * @throws IOException If there is an issue when executing the command.
	 */
	private Process executeCommand(String args[]) throws IOException {
		
		// Returns null without running anything when there is no command word.
		if( args[0] == null )
			return null;
		
		return Runtime.getRuntime().exec( args );
	}
	
	
	/**
	 * Determine what permissions a particular file has by first asking the file
	 * system for the permissions in English and then checking if the permission
	 * entered is included in the response.
	 * @param fileName A String containing the path to the file whose 
	 * permissions are being queried.
	 * @param filePermission A String containing the permission to check if the
	 * file has or not (e.g. rwxrwxr-x).
	 * @return RC_OK, if the file does have the permission, RC_FAIL, if the file is
	 * lacking the permission, RC_ERROR, if the command cannot be run.
	 */
	private int isFileThisPermission(String fileName, String filePermission){
		
		/** create command string */
		String cmd[] = bindCommandWithArguments( CHECK_PERMISSION_COMMAND, fileName, filePermission );
		
		/** output object for execute command */
		BufferedReader bReader = null;
		InputStreamReader isReader = null;
		Process process = null;
		
		// Starts at null and is concatenated to, so accumulated output begins with the text
		// "null". The contains test below still works because it only looks for a substring.
		execCommandOutput = null;
		
		try {
			
			/**Execute command*/
			process = executeCommand(cmd);
			
			if( process == null ){
				
				IMLogger.getGlobalLogger().debug("isFileThisPermission(): process is null");
				return RC_ERROR;
				
			} else {
				
				// waitFor is called before stdout is read, and the exit code is only logged.
				// Permission is judged solely by the output text.
				IMLogger.getGlobalLogger().debug("isFileThisPermission(): Process return code: " + process.waitFor());
				isReader = new InputStreamReader(process.getInputStream());
				bReader = new BufferedReader(isReader);
				
				/**Getting standard output from the ls command*/
				String line=null;
				
				while((line = bReader.readLine()) != null){
					
					line = line.trim();
					//accumulate all lines in line to execCommandOutput
					execCommandOutput = execCommandOutput + line;
					IMLogger.getGlobalLogger().debug("isFileThisPermission() - line: " + line );		

				}  				
			}
			
		} 
			
		catch (IOException e){
			
			IMLogger.getGlobalLogger().debug("isFileThisPermission() - get IOException.\n" + e.getLocalizedMessage());
		} 
			
		catch(InterruptedException e){
			
			IMLogger.getGlobalLogger().debug("isFileThisPermission() - get InterruptedException.\n" + e.getLocalizedMessage());
		} 
			
		finally {
			try{
				if(bReader != null){
					IMLogger.getGlobalLogger().debug("isFileThisPermission() - close buffered reader.");
					bReader.close();
				}
				if(isReader != null){
					IMLogger.getGlobalLogger().debug("isFileThisPermission() - close input stream reader.");
					isReader.close();
				}
				if(process != null && process.getInputStream() != null){
					IMLogger.getGlobalLogger().debug("isFileThisPermission() - close process input stream.");
					process.getInputStream().close();
				}
			} catch(IOException e2){
				IMLogger.getGlobalLogger().debug("isFileThisPermission() - got exception when closing I/O streams" + e2.getLocalizedMessage());
			}
		}
		
		/** Parse the stdoutput*/

		if( execCommandOutput != null && execCommandOutput.contains(filePermission) ){
			
			IMLogger.getGlobalLogger().debug("isFileThisPermission() - File permission matches.");
			return RC_OK;
			
		} else {
		
			IMLogger.getGlobalLogger().debug("isFileThisPermission() - File permission does not match.");
			return RC_FAIL;
			
		}
	}
	
	/**
	 * Change the file permission to the given number for the current running user.
	 * The user undertake this operation should be the one who install the product.
	 * @param fileName A String containing the path to the file whose 
	 * permissions are being changed.
	 * @param filePermissionNumber A String containing the permission number(e.g. 775).
	 * @return RC_OK, if the file permission change succeeds, RC_FAIL, if the command
	 * reports a failure or cannot be run.
	 */
	private int changeFilePermission(String fileName, String filePermissionNumber){
		
		
		/** the result of command*/
		int iResult = RC_OK;
		
		/** create command string */
		String cmd[] = bindCommandWithArguments( CHANGE_PERMISSION_COMMAND, fileName, filePermissionNumber );
		
		/** output object for execute command */
		BufferedReader bReader = null;
		InputStreamReader isReader = null;
		Process process = null;
		
		execCommandOutput = null;
		
		try {
			
			/**Execute command*/
			process = executeCommand(cmd);
			
			// Any nonzero chmod exit becomes RC_FAIL after stderr is logged, and so does an exception.
			iResult = process.waitFor();
			
			/**Determine the result of executing command based on return code*/
			if (iResult != RC_OK){
				
				String line=null;
				IMLogger.getGlobalLogger().debug("changeFilePermission(): process return code is: " + iResult);
				isReader = new InputStreamReader(process.getErrorStream());
				bReader = new BufferedReader(isReader);
				
				/**Getting error output from the chmod command*/
				while((line = bReader.readLine()) != null){
					
					line = line.trim();
					//accumulate all lines in line to execCommandOutput
					execCommandOutput = execCommandOutput + line + S_EOLN;
					IMLogger.getGlobalLogger().debug("changeFilePermission() - line: " + line );		

				}
				iResult = RC_FAIL;
			}
				
		} 
		catch (IOException e){
			
			IMLogger.getGlobalLogger().debug("changeFilePermission() - get IOException.\n" + e.getLocalizedMessage());
			iResult = RC_FAIL;
		} 
		catch(InterruptedException e){
			
			IMLogger.getGlobalLogger().debug("changeFilePermission() - get InterruptedException.\n" + e.getLocalizedMessage());
			iResult = RC_FAIL;
		}
		finally {
			
			try{
				if(bReader != null){
					IMLogger.getGlobalLogger().debug("changeFilePermission() - close buffered reader.");
					bReader.close();
				}
				if(isReader != null){
					IMLogger.getGlobalLogger().debug("changeFilePermission() - close input stream reader.");
					isReader.close();
				}
				if(process != null && process.getErrorStream() != null){
					IMLogger.getGlobalLogger().debug("changeFilePermission() - close process error stream.");
					process.getErrorStream().close();
				}
			} catch(IOException e2){
				IMLogger.getGlobalLogger().debug("changeFilePermission() - got exception when closing I/O streams" + e2.getLocalizedMessage());
			}
		}
		
		return iResult;
		
	}
	
	/** 
	 * Bind the command and argument for executing.
	 * At present, only support a command with two arguments. One is the file name
	 * which should be changed permission, and the other is the permission number.
	 * @param command
	 * A String for the command.
	 * @param arg1
	 * A String for argument1.
	 * @param arg2
	 * A String for argument2.
	 * @return the command split on whitespace, with the arguments put in, for execution.
	 */
	private String[] bindCommandWithArguments ( String command, String arg1, String arg2 ){
		
		// Split before the arguments are put in, so an argument containing spaces stays whole.
		String result[] = command.split("\\s");
		
		for( int i = 0; i < result.length; i++ ){
			result[i] = String.format(result[i], arg1, arg2);
		}
		
		IMLogger.getGlobalLogger().debug("Binded command string: " + String.join(" ", result));
		
		return result;
		
	}

}
