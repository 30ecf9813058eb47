/**
 * Stand-in for the application that the launcher starts: a sample that prints the system property
 * set by its $VM_ARG= argument, then its arguments, and one line to standard error.
 */
public class Hello
{
	public static void main(String[] args)
	{
		System.out.println("hello.greeting=" + System.getProperty("hello.greeting"));
		for( String arg : args )
			System.out.println("arg: " + arg);
		System.err.println("Hello on standard error");
	}
}
