/*
 * Starts a desktop application described by a JNLP file. The local JNLP gives the address of a
 * current JNLP, which is downloaded and parsed. From that copy the launcher finds the jar,
 * reserves a local jar path with a file lock, downloads the jar, and checks it with jarsigner
 * against the given keystore. If the check passes, it starts a separate java process with
 * arguments taken from the JNLP and sends that process's output to the GUI log. In finally the
 * lock is released, and elapsed time decides whether the JVM exits or the log window stays open.
 */
package si.welrovel.apps.jnlp_launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.io.IOUtils;

import si.welrovel.apps.jnlp_launcher.gui.JnlpLauncherGUI;
import si.welrovel.apps.jnlp_launcher.jnlp.Jnlp;

public class JnlpLauncher {

	public static final String VERSION = "1.0";
	private static JnlpLauncherGUI gui;
	
	/**
	 * Argumenti:
	 * 1. Pot do locallnlp
	 * 2. Pot do keystore.jks
	 * 3. Pot do Java bina
	 * 4. Pot do JavaFX (optional)
	 * 
	 * @param args
	 * @throws JAXBException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 * @throws InterruptedException 
	 */
	public static void main(String[] args) throws JAXBException, FileNotFoundException, IOException, InterruptedException {
		// The first three arguments are required: the local JNLP, the keystore and the Java bin
		// directory. The JavaFX module path is optional.
		if( args.length < 3 )
		{
			System.out.println("Usage JnlpLauncher jnlp_file keystore_path java_path optional:jfx_path");
			System.exit(1);
		}
		String title = "Acme Zagon Aplikacij (ver. "+VERSION+")";
		// The finally block compares against this. Runs longer than 10 s exit the JVM, and shorter
		// ones, such as early failures, leave the log window open.
		long startTime = System.currentTimeMillis();
		gui = new JnlpLauncherGUI(title);
		gui.showDialog();
		Process p = null;
		FileLock lock = null;
		FileChannel fc = null;
		RandomAccessFile lockFile = null;
		try
		{
			gui.setDialogStatusText("Prenašanje datotek...");
			// The local JNLP is used only to find the href and codebase of the current JNLP.
			Jnlp oldJnlp = parseJnlp(args[0]);
			
			File homeDir = new File(System.getProperty("java.io.tmpdir")+"/.Acme/");
			if( !homeDir.exists() )
			{
				homeDir.mkdir();
			}
			
			String onlineJnlp = oldJnlp.getHref();
			// A relative href is joined to the codebase by plain concatenation, so the codebase
			// must end with a slash.
			if( !(onlineJnlp.toLowerCase().startsWith("https://")) &&
					!(onlineJnlp.toLowerCase().startsWith("http://")))
			{
				onlineJnlp = oldJnlp.getCodebase()+onlineJnlp;
			}
			
			// The fresh JNLP is saved in homeDir under the local file's name, and every later
			// value is read from it.
			Jnlp jnlp = downloadFreshJnlp(onlineJnlp, homeDir, new File(args[0]));
			
			String onlineRes = jnlp.getResources().getJar().getHref();
			if( onlineRes != null )
			{
				// For example, "app.jar" becomes "app.3p.jar". Hrefs that do not end in ".jar" are
				// kept unchanged.
				if( onlineRes.endsWith(".jar") )
					onlineRes = onlineRes.substring(0, onlineRes.length()-4)+".3p.jar"; 
			}

			if( !(onlineRes.toLowerCase().startsWith("https://")) &&
					!(onlineRes.toLowerCase().startsWith("http://")))
			{
				onlineRes = jnlp.getCodebase()+onlineRes;
			}
			// The local file name is the part after the last slash, whether the URL was absolute
			// or built from the codebase.
			String filename = onlineRes.substring(onlineRes.lastIndexOf("/")+1);
			
			JnlpArguments parsedArgs = new JnlpArguments(jnlp.getApplicationDesc().getArguments());
			
			gui.setApplicationTitle("Dnevnik: "+jnlp.getInformation().getTitle());
			gui.writeLine("Home directory set to: "+homeDir.getAbsolutePath());
			// The path is joined with a backslash, and the launched binaries are named *.exe, so
			// the code assumes Windows.
			String jarPath = homeDir.getAbsolutePath()+"\\"+filename;
			gui.writeLine(jarPath);

			List<String> tripArgs = parsedArgs.get3PArgs();
			// The "singleton" flag comes only from the $3P_ARG= entries in the JNLP arguments.
			boolean singleton = tripArgs.contains("singleton");

			// Each failed lock appends "_" and the retry count to the current path. The suffixes
			// pile up, so paths go "app.3p.jar", then "app.3p.jar_1", then "app.3p.jar_1_2". The
			// lock is held until finally, so each running launcher gets its own jar file.
			int retry = 0;
			do
			{
				File f = new File(jarPath+".lock");
				f.deleteOnExit();
				lockFile = new RandomAccessFile(f, "rw");
				fc = lockFile.getChannel();
			
				lock = fc.tryLock();
				if( lock == null )
				{
					if( singleton )
					{
						IOUtils.closeQuietly(lockFile);
						lockFile = null;
						throw new RuntimeException("Program se že izvaja v drugem oknu");
					}
					IOUtils.closeQuietly(lockFile);
					jarPath = jarPath+"_"+(++retry);
				}
			}
			while( lock == null );
				
			// The download comes after the lock, so a jar that another instance has locked is
			// never overwritten.
			downloadFile(onlineRes, jarPath);
			new File(jarPath).deleteOnExit();
				
			gui.setDialogStatusText("Preverjanje prenešenih datotek...");
				
			String keystore = args[1];
			String jarSigner = args[2]+"jarsigner.exe";
			// Only exit code 0 counts as verified. jarsigner is looked up by appending its name
			// straight to args[2], so that path must end with a separator.
			int exitCode = checkSignature(jarSigner, keystore, jarPath, gui);
		
			if( exitCode == 0 )
			{
				gui.setDialogStatusText("Zaganjanje...");
				String javaPath = args[2]+"java.exe";
				Runtime r = Runtime.getRuntime();
				// The argument order is java, VM args, the optional --module-path, Java args, -jar
				// with the jar, and then the application args.
				List<String> myArgs = new ArrayList<>();
				myArgs.add(javaPath);
				for( String _a : parsedArgs.getVmArgs() )
					myArgs.add(_a);
				if( args.length > 3 )
				{
					String jfxPath = args[3];
					myArgs.add("--module-path");
					myArgs.add(jfxPath);
				}
				for( String _a : parsedArgs.getJavaArgs() )
					myArgs.add(_a);
				myArgs.add("-jar");
				myArgs.add(jarPath);
				for( String _a : parsedArgs.getAppArgs() )
					myArgs.add(_a);
				
				String[] cmds = listToArray(myArgs);
				
				// This string is used only for the log. Elements from index 9 onward are wrapped
				// in quotes, and the array passed to exec stays unchanged.
				StringBuilder sb = new StringBuilder();
				for( int i = 0; i<cmds.length; i++ )
				{
					String s = cmds[i];
					if( i > 8 ) sb.append("\"");
					sb.append(s);
					if( i > 8 ) sb.append("\"");
					sb.append(" ");
				}
				gui.writeLine(sb.toString());
				p = r.exec(cmds);
				// Stderr and stdout are read on separate threads so the child cannot block on a
				// full pipe while this thread waits for it.
				StreamGobbler errorGobbler = new StreamGobbler(gui, p.getErrorStream(), true);            
		        StreamGobbler outputGobbler = new StreamGobbler(gui, p.getInputStream(), false);    
		        errorGobbler.start();
		        outputGobbler.start();
		        // The progress dialog closes after about 3 s whether or not the application has
		        // shown anything.
		        new Thread(new Runnable(){
					@Override
					public void run() {
						try
						{
							Thread.sleep(3000);
						}
						catch( InterruptedException ie ) {}
						gui.disposeDialog();
					}
				}).start();
			     
			    // Blocks until the launched application exits. The lock stays held the whole time.
			    int exit = p.waitFor();
			    
			    gui.writeLine("Exited with "+exit);
			}
			else
			{
				gui.writeLine("Signature not valid");
				throw new RuntimeException("Signature not valid");
			}
				
		}
		catch( Exception e )
		{
			// The stack trace goes to the GUI log. Any started child is killed, closing the window
			// is set to end the JVM, and the exception is rethrown.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			gui.writeLine(sw.toString());
			pw.close();
			sw.close();
			if( p != null )
			{
				try { p.destroyForcibly(); } catch( Exception ex ) {}
			}
			gui.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			throw e;
		}
		finally
		{
			// The lock, its channel and the lock file are closed on success and on failure alike.
			if( lock != null )
			{
				try { lock.close(); } catch( Exception ex ) {}
			}
			IOUtils.closeQuietly(fc);
			IOUtils.closeQuietly(lockFile);
			// System.exit here ends the JVM even when the catch block has rethrown, so that
			// exception never reaches main's caller.
			if( System.currentTimeMillis() - startTime > 10000 )
			{
				Thread.sleep(1000);
				gui.removeFromTray();
				gui.dispose();
				System.exit(0);
			}
			else
			{
				// On short runs the log is echoed to stdout and the window is restored from the
				// tray, so the user can read it.
				System.out.println(gui.getText());
				gui.disposeDialog();
				gui.openFromTray();				
				gui.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			}
		}
		
	}
	
	/**
	 * Overwrites any earlier copy in homeDir that has the same name.
	 */
	private static Jnlp downloadFreshJnlp(String onlineResource, File homeDir, File file) throws MalformedURLException, IOException, JAXBException
	{
		String name = file.getName();
		File newJnlp = new File(homeDir, name);
		
		downloadFile(onlineResource, newJnlp.getAbsolutePath());
		
		return parseJnlp(newJnlp.getAbsolutePath());
	}
	
	/**
	 * Runs "jarsigner -keystore K -verify -strict jar" and returns 0 for verified, 1 if the
	 * process exited with 0 but printed "jar is unsigned.", 2 if it did not finish within 10 s,
	 * and otherwise jarsigner's own exit code.
	 */
	private static int checkSignature(String jarsigner, String keystore, String jarFile, final JnlpLauncherGUI gui) throws IOException, InterruptedException
	{

		List<String> myArgs = new ArrayList<>();
		myArgs.add(jarsigner);
		myArgs.add("-keystore");
		myArgs.add(keystore);
		myArgs.add("-verify");
		myArgs.add("-strict");
		myArgs.add(jarFile);
		String[] cmds = listToArray(myArgs);
		
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i<cmds.length; i++ )
		{
			String s = cmds[i];
			if( i > 8 ) sb.append("\"");
			sb.append(s);
			if( i > 8 ) sb.append("\"");
			sb.append(" ");
		}
		gui.writeLine(sb.toString());
		
		Runtime r = Runtime.getRuntime();
		
		Process p = null;
		
		InputStream is = null;
		InputStreamReader isr = null;
		BufferedReader br = null;
		
		try
		{
			p = r.exec(cmds);
			is = p.getInputStream();
			isr = new InputStreamReader(is);
			br = new BufferedReader(isr);
			
			String text = "";
			String line = null;
			// Stdout is read to its end before waitFor, so the 10 s limit only starts once that
			// stream closes. Lines are joined without separators.
			while ((line = br.readLine()) != null)
			{
				text += line;
			}
			
			int exit = 0;
			boolean finished = p.waitFor(10000, TimeUnit.MILLISECONDS);
			
			if(finished) {
			     exit = p.exitValue();
			     if( exit == 0 && text != null )
			     {
			    	 if( text.contains("jar is unsigned.") )
			    		 exit = 1;
			     }
			     
			} else {
			     exit = 2;
			}
			
			return exit;
		}
		finally
		{
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(isr);
			IOUtils.closeQuietly(br);
			// Kills a jarsigner process that is still running, as in the timeout case.
			if( p != null && p.isAlive() )
			{
				try { p.destroyForcibly(); } catch( Exception ex ) {}
			}
		}
	}
	
	/**
	 * Splits the JNLP argument list by prefix, and the prefix is removed from each match. For
	 * example, ["$VM_ARG=-Xmx1g", "$3P_ARG=singleton", "x"] gives vmArgs ["-Xmx1g"], tripArgs
	 * ["singleton"] and appArgs ["x"].
	 */
	private static class JnlpArguments
	{
		private static final String TRIP_ARG = "$3P_ARG=";
		private static final String JAVA_ARG = "$JAVA_ARG=";
		private static final String VM_ARG = "$VM_ARG=";
		private List<String> javaArgs = new ArrayList<>();
		private List<String> vmArgs = new ArrayList<>();
		private List<String> appArgs = new ArrayList<>();
		private List<String> tripArgs = new ArrayList<>();
		private JnlpArguments(List<String> allArgs)
		{
			// Works on a copy, so the list from the JNLP is left unchanged. Whatever no prefix
			// claims becomes the application arguments.
			List<String> remaining = new ArrayList<>(allArgs);
			javaArgs = parseArgs(JAVA_ARG, remaining);
			vmArgs = parseArgs(VM_ARG, remaining);
			tripArgs = parseArgs(TRIP_ARG, remaining);
			appArgs = remaining;
		}
		
		/**
		 * Removes matching entries from args in place, and the i-- stops the element after a
		 * removed one from being skipped.
		 */
		private List<String> parseArgs( String prefix, List<String> args )
		{
			List<String> rv = new ArrayList<>();
			for( int i = 0; i<args.size(); i++ )
			{
				String arg = args.get(i);
				if( arg.startsWith(prefix) )
				{
					rv.add(arg.substring(prefix.length()));
					args.remove(i);
					i--;
				}
			}
			return rv;
		}
		
		public List<String> getJavaArgs() {
			return javaArgs;
		}
		public List<String> get3PArgs() {
			return tripArgs;
		}
		public List<String> getVmArgs() {
			return vmArgs;
		}
		public List<String> getAppArgs() {
			return appArgs;
		}
		
	}
	
	
	/**
	 * Prenese vsebino url-ja v izbran file
	 * @param url
	 * @param filename
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	private static void downloadFile( String url, String filename ) throws MalformedURLException, IOException
	{
		// A 403 response is reported as a login problem before any body is read. Other error
		// statuses fail when getInputStream is called.
		HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
		if( conn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN )
			throw new RuntimeException("Niste prijavljeni v VOPI. Ponovno prenesite .jnlp datoteko iz aplikacije VOPI.");
		try( InputStream in = conn.getInputStream();
			 OutputStream out = new FileOutputStream(filename)) {
            // Copies the body in 4 KB chunks and replaces any existing file.
            byte[] buffer = new byte[4096];
            for( int readBytes = in.read(buffer); readBytes > -1; readBytes = in.read(buffer) )
            {
                out.write(buffer, 0, readBytes);
            }
        }
	}
	
	private static Jnlp parseJnlp(String file) throws JAXBException, FileNotFoundException, IOException
	{
		// A new JAXB context is built on each call.
		JAXBContext ctx = JAXBContext.newInstance(Jnlp.class);
        Unmarshaller u = ctx.createUnmarshaller();
        
        try( FileInputStream fis = new FileInputStream(file) )
        {
        	return (Jnlp) u.unmarshal(fis);
        }
	}
	
	/**
	 * Reads the stream line by line into the GUI log until it ends. A read failure is printed to
	 * stderr and ends the thread.
	 */
	static class StreamGobbler extends Thread
    {
        private InputStream is;
        private boolean error;
        private final JnlpLauncherGUI gui;
        
        StreamGobbler(final JnlpLauncherGUI gui, InputStream is, boolean error)
        {
        	this.gui = gui;
            this.is = is;
        }
        
        @Override
        public void run()
        {
            try
            {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line=null;
                while ( (line = br.readLine()) != null)
                {
                	if( error )
                		gui.writeLine(line);
                	else
                		gui.writeLine(line);
                }
            } catch (IOException ioe)
                {
                ioe.printStackTrace();  
                }
        }
    }
	
	/**
	 * Copies the list into an array in the same order, for Runtime.exec.
	 */
	private static String[] listToArray( List<String> list )
	{
		String[] data = new String[list.size()];
    	for( int i = 0; i<list.size(); i++ )
    	{
    		data[i] = list.get(i);
    	}
    	return data;
	}
	
}
