/*
 * Runs as a thread that accepts a single HTTP connection on a port, reads the body using its
 * Content-Length header, and answers 200 OK with that body wrapped between BEGIN_MARKER and
 * END_MARKER. Both sockets are closed afterwards, so one start of the thread serves one request.
 */
package com.synonex.ecomm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class GoChargeItListener
extends Thread
{
	static final String BEGIN_MARKER = "--BEGIN[";
	static final String END_MARKER = "]END--";
	private int port = 61355;
    
	public GoChargeItListener( int port )
	{
		this.port = port;
	}
	
	public void run()
	{
	    Socket socket = null;
		ServerSocket serverSocket = null;
		try
		{
			serverSocket = new ServerSocket( port ) ;
			socket = serverSocket.accept() ;		// BLOCK UNTIL CLIENT CONNECTS
			InputStream is = socket.getInputStream();
			BufferedReader reader = new BufferedReader( new InputStreamReader(is) );
			String response = null;
			String line = null;
			int contentLen = 0;

			while ( (line=reader.readLine()) != null )
			{
				if ( line.toLowerCase().indexOf("content-length") >=0 )
				{
					// Matching is case-insensitive, and the text after the first space is parsed,
					// so "Content-Length: 42" gives 42. A non-numeric value throws and ends the
					// thread through the catch.
					contentLen = Integer.parseInt( line.substring( line.indexOf(" ")+1 ) );
				}
				
				if ( line.length()==0 )	{
					char buf[] = new char[contentLen];
					int total = 0, n;
					while ( total < contentLen && (n = reader.read( buf, total, contentLen - total )) > 0 )
						total += n;
					// With no Content-Length header, contentLen stays 0, nothing is read and
					// response stays null.
					if ( total > 0 )
						response = new String( buf,0,total);
					break;
				}
			}
			
			PrintWriter pw = new PrintWriter( new OutputStreamWriter(socket.getOutputStream()) );
			pw.print( "HTTP/1.0 200 OK"+'\r'+'\n');
			if ( response != null )
			{
				// The length counts both markers and the closing CRLF: for a 10-character body, 8
				// + 10 + 6 + 2 = 26.
				pw.print("Content-Length: "+(BEGIN_MARKER.length()+response.length()+END_MARKER.length()+2)+'\r'+'\n');
				pw.print("\r\n");
				pw.print( BEGIN_MARKER );
				pw.print( response );
				pw.print( END_MARKER+'\r'+'\n' );			
			}
			else
			{
				pw.print("\r\n");
				System.out.println( "Failed to get GoChargeIt server response" );
			}
			pw.flush();
		}
		catch( Exception e )
		{
			System.out.println( "GoChargeIt Listener interrupted.");
			e.printStackTrace();
		}
		finally
		{
		    try {
			    if ( serverSocket != null )
			        serverSocket.close();
			    if ( socket != null )
			    	socket.close();
		    }
		    catch (IOException e) {	}
		}
	}
}
