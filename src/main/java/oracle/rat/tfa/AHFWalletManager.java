/*
 * Command-line tool that reads, writes or migrates named properties in a wallet directory. 'get
 * <key>' prints a value. 'set <key>' stores one typed at the console or read from the environment
 * variable of the same name. 'upgrade' moves older property names to newer ones. help() prints
 * usage and exits the JVM, so every call to it ends the run.
 */
package oracle.rat.tfa;

import java.io.File;

import oracle.rat.tfa.util.TFAWallet;

public class AHFWalletManager {
	public static void main(String[] args)  {
		TFAWallet wallet = null;
		String keyName=null;
		String command=null;
		String walletLoc=null;
		boolean readEnv = false;
		String password=null;
		// Options are scanned from args[2] for get/set, after the key, and from args[1] for
		// upgrade.
		int index = 2;
		
		// help() exits, so command is never null past this point.
		if(args.length==0)
			help();
		else
			command = args[0];
		
		if(command.equals("get") || command.equals("set"))
		{
			if(args.length>1)
				keyName = args[1];
		}
		else if(command.equals("upgrade"))
		{
			index = 1;
		}
		else
		{
			help();
		}
		
		
		for(int i=index;i< args.length ; i++)
		{
			if(args[i].equals("-readenv"))
				readEnv=true;
			else if(args[i].equals("-wallet") && args.length> i+1 && args[i+1] != null
					&& new File(args[i+1]).exists())
			{
				// -wallet is accepted only when its path exists; otherwise walletLoc stays null
				// and usage is printed before exit.
				walletLoc  = args[i+1];
			}	
		}
		if( null == walletLoc)
		{
			System.out.println("Wallet location not found");
			help();
		}
		try 
		{
			wallet = new TFAWallet(walletLoc);
			if(command.equals("get"))
			{
				String value = wallet.getProperty(keyName);
				// Printed without a trailing newline.
				System.out.print(value);
			}
			else if(command.equals("upgrade"))
			{
				if(null != wallet && wallet.isWalletExists() == true)
					upgradeAHFWallet(wallet);
				else
					System.out.println("Failed to upgrade Wallet");
			}
			else if(command.equals("set"))
			{
				if(wallet.isWalletExists() == true)
				{
					// With -readenv the value comes from the environment variable named like the
					// key, which is null if that variable is unset.
					if(readEnv)
						password = System.getenv(keyName);
					else
						password = getPassword("Enter " + keyName + " value: ");
					wallet.addProperty(keyName, password);
					System.out.println("Successfully added/updated property " + keyName);
				}
				else
					System.out.println("Failed to add/update property to Wallet");
			}
		} 
		catch (Exception e) 
		{
			System.out.println("Failed to get/set property");
			e.printStackTrace();
		}
	}

	public static void help(){
		System.out.println("\nUsage: java -cp RATFA.jar;oraclepki.jar oracle.rat.tfa.AHFWalletManager <get|set> <key> [-wallet <wallet_location>] [-readenv] \n"
				+ "get      - Get property value from wallet \n"
				+ "set      - Store property value in wallet \n"
				+ "key      - Property Name which you want to get/set from/to wallet \n"
				+ "wallet   - Wallet directory path where wallet files present \n"
				+ "readenv  - Read password from environment.It is valid with set command. \n");
		System.exit(0);
	}
	
	private static void upgradeAHFWallet(TFAWallet wallet)
	{
		// oss.password is copied and kept, while MOS_PASSWORD and db.password are copied to their
		// new names and then removed. Names absent from the wallet are left alone.
		if(null != wallet.getProperty("oss.password"))
			wallet.addProperty("oss.https.password", wallet.getProperty("oss.password"));
		if(null != wallet.getProperty("MOS_PASSWORD"))
		{
			wallet.addProperty("mos.https.password", wallet.getProperty("MOS_PASSWORD"));
			wallet.removeProperty("MOS_PASSWORD");
		}
		if(null != wallet.getProperty("db.password"))
		{
			wallet.addProperty("db.sqlnet.password", wallet.getProperty("db.password"));
			wallet.removeProperty("db.password");
		}
	}
	
	private static String getPassword(String prompt)
	{
		String password="";
		System.out.print(prompt);
		// While readLine blocks, the eraser thread keeps printing backspace-space over typed
		// characters; halt ends that loop afterwards.
		ConsoleEraser consoleEraser = new ConsoleEraser();
		try 
		{
			consoleEraser.start();
			// System.console() is null without an interactive console; the resulting exception is
			// caught and the process exits with status 1.
			password = System.console().readLine();
		} 
		catch(Exception e)
		{
			System.out.println("Error trying to read your password!");
			System.exit(1);
		}
		consoleEraser.halt();
		System.out.print("\b");
		return password;
	}
	
	private static class ConsoleEraser extends Thread {
		private boolean running = true;
		@Override
		public void run() {
			while (running) {
				System.out.print("\b ");
			}
		}
		public synchronized void halt() {
			running = false;
		}
	}
}
