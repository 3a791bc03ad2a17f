import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Answers nickname requests and records peer announcements that arrive on the user's listening
 * port, until close() is called.
 */
public class UserListeningThread extends Thread {
	private User myUser;
	private DatagramSocket dgramSocket = null;

	public UserListeningThread(String s, User user) {
		super(s);

		myUser = user;

		try {
			// Create datagram socket to receive UDP packets in myUser port
			this.dgramSocket = new DatagramSocket(myUser.getPortUDPlistening(), myUser.getAddIP());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		// Loop to listen to UDP packets
		while (true) {
			byte[] buffer = new byte[256];// Buffer dédié à la reception de l'objet objet envoyé par le pair sur le port UDP

			DatagramPacket inPacket = new DatagramPacket(buffer, buffer.length);

			try {
				dgramSocket.receive(inPacket);
			} catch (Exception e) {
				// The socket was closed by close(): stop listening
				if (dgramSocket.isClosed())
					return;
				e.printStackTrace();
			}
			buffer = inPacket.getData();
			String receiveMsg = new String(buffer);

			// Séparer l adresse ip du pair distant et le numero de son port UDP
			String[] tabMsg = receiveMsg.split(":");

			

			// Three fields mean a request: host/ip, the sender's send port and a marker. The reply
			// goes to that send port, where validatePseudo is waiting.
			if (tabMsg.length == 3) {// Serait-ce un packet request ?
				InetAddress itsIP = null;
				try {
					itsIP = InetAddress.getByName(tabMsg[0].split("/")[1]);
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
				}
				int senderUDPport = Integer.parseInt(tabMsg[1]);

				String toSend = myUser.getAddIP().toString() + ":" + myUser.getPortTCP() + ":" + myUser.getPseudo() + ":test";
				byte[] toSendBytes = toSend.getBytes();

				// Creation de la trame
				DatagramPacket outPacket = new DatagramPacket(toSendBytes, toSendBytes.length, itsIP, senderUDPport);

				try { dgramSocket.send(outPacket);}
				catch (IOException e) {e.printStackTrace();}			

			}

			else 	
				try {
					// Any other field count is taken as an announcement of host/ip, TCP port and
					// pseudo.
					myUser.addRemoteUser(InetAddress.getByName(tabMsg[0].split("/")[1]),Integer.parseInt(tabMsg[1]), tabMsg[2]);
				} catch (NumberFormatException e) {		
					e.printStackTrace();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}

		}// while(true)

	
	}
	
	public void close() {
		// Closing the socket makes the blocked receive throw, and run() then returns because
		// isClosed is true.
		dgramSocket.close();
		System.out.println("Fin du thread " + myUser.getPseudo());
		try {
			this.interrupt();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
