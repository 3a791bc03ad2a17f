import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

/**
 * A local chat peer. It announces itself over UDP, checks its nickname against peers that answer
 * on port 20001, and keeps every peer it hears from in remoteUserList.
 */
public class User {
	
	// Identification information of the user
	protected InetAddress addIP;
	protected String pseudo;

	// Port information of the user
	protected int portUDPsend;
	protected int portUDPlistening;
	protected int portTCP;
	
	// Attribute to manage user connection
	protected boolean actif;
	
	// The user has its own internal list of other active users
	protected ArrayList<RemoteUser> remoteUserList = new ArrayList<RemoteUser>();
	protected ArrayList<RemoteUser> userChatList = new ArrayList<RemoteUser>();
	
	// Threads to manage UDP packet reception and UDP packet sending
	protected UserListeningThread threadListeningUDP;
	public Boolean stopListeningUDPThread = false;
	// Constant to hard code and test clients
	final static int portUDPlistening_remoteUsr1 = 20001;

	/**
	 * Constructor of the user object which takes the variable ports for TCP/UDP sending/receiving as inputs.
	 * @param portUDPsend
	 * @param portUDPlistening
	 * @param portTCP
	 * @throws IOException
	 */
	public User(int portUDPsend, int portUDPlistening, int portTCP) throws IOException {
		super();

		try {
			this.addIP = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			System.out.println("Could not find local address!");
		}

		this.portUDPsend = portUDPsend;
		this.portUDPlistening = portUDPlistening;
		this.portTCP = portTCP;

		// The nickname is prompted and checked before the listener starts, so this user's own
		// listening socket is not bound yet and cannot answer its own request.
		setPseudo();
		setActif(true);
	}

	/**
	 * Alternative constructor of the user object which takes the variable ports for TCP/UDP sending/receiving
	 * and the pseudo as an input.
	 * @param portUDPsend
	 * @param portUDPlistening
	 * @param portTCP
	 * @param pseudo
	 */
	public User(int portUDPsend, int portUDPlistening, int portTCP, String pseudo) {
		super();

		try {
			this.addIP = InetAddress.getLocalHost();
		} catch (UnknownHostException e) {
			System.out.println("Could not find local address!");
		}

		this.pseudo = pseudo;

		this.portUDPsend = portUDPsend;
		this.portUDPlistening = portUDPlistening;
		this.portTCP = portTCP;

		setActif(true);
	}

	public InetAddress getAddIP() {
		return addIP;
	}

	public void setAddIP(InetAddress addIP) {
		this.addIP = addIP;
	}

	public String getPseudo() {
		return pseudo;
	}

	public int getPortTCP() {
		return portTCP;
	}

	public void setPortTCP(int portTCP) {
		this.portTCP = portTCP;
	}

	public int getPortUDPlistening() {
		return portUDPlistening;
	}

	public void setPortUDPlistening(int portUDPlistening) {
		this.portUDPlistening = portUDPlistening;
	}

	public int getPortUDPsend() {
		return portUDPsend;
	}

	public void setPortUDPsend(int portUDPsend) {
		this.portUDPsend = portUDPsend;
	}

	public boolean isActif() {
		return actif;
	}

	/**
	 * Manages the launch of the UDP thread to listen to UDP packet and launches
	 * the notification of other active users that the current user is active.
	 * @param actif
	 */
	public void setActif(boolean actif) {
		// Notify other users
		notify_remote_user();
		
		// Start UDP packet listening thread
		threadListeningUDP = new UserListeningThread("UDP Listening thread", this);
		// From here the listener owns the socket bound to portUDPlistening until its close() is
		// called.
		threadListeningUDP.start();

		this.actif = true;
	}

	/**
	 * Function that allows to notify other active users that the current user 
	 * just became active by sending a UDP packet to the constant port of the clients.
	 * This UDP packet contains the IP, TCP port of the user.
	 */
	public void notify_remote_user() {
		// User opens UDP socket to notify remote users it just joined
		DatagramSocket dgramSocket = null;
		try {
            // This binds portUDPsend. validatePseudo binds the same port, so each one closes its
            // socket before the other runs.
            dgramSocket = new DatagramSocket(portUDPsend, addIP);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
		
        // notify remote users
        String toSend = addIP.toString() + ":" + portTCP + ":" + pseudo + ":test";
        byte[] toSendBytes = toSend.getBytes();
        
        // This goes only to port 20001 on this host, the listening port of the first test user.
        DatagramPacket outPacket = new DatagramPacket(toSendBytes, toSendBytes.length, addIP, portUDPlistening_remoteUsr1);
    
        try { dgramSocket.send(outPacket);
        }
        catch (IOException e) { e.printStackTrace(); }
        
        // close UDP socket after sending
        dgramSocket.close();
	}
	
	/**
	 * Sets the pseudonym of the user if it is valid by sending a request and
	 * receiving the response in a sync manner.
	 * @throws IOException
	 */
	public void setPseudo() throws IOException {

		Scanner sc1 = new Scanner(System.in);
		String tmpPseudo = "";
		System.out.println("Enter nickname :");
		tmpPseudo = sc1.nextLine();

		while (validatePseudo(tmpPseudo) == false) {

			System.out.println("Enter another nickname :");
			tmpPseudo = sc1.nextLine();
		}

		this.pseudo = tmpPseudo;
		System.out.println("Your nickname : " + tmpPseudo + " is valid !");

	}

	/**
	 * Returns if the pseudonym input is valid, by sending a message to all the 
	 * remote users and receiving their reponse/timeout in a typical UDP manner.
	 * @param tmpPseudo
	 * @return boolean
	 * @throws IOException
	 */
	public Boolean validatePseudo(String tmpPseudo) throws IOException {

		// Udp socket creation
		InetAddress broadcastIP = InetAddress.getLocalHost();
		// Replies arrive on this socket, because the request carries portUDPsend and listeners
		// answer to that port.
		DatagramSocket dgramSocket = new DatagramSocket(portUDPsend, addIP);
		byte[] buffer = new byte[256];// reception buffer

		// Creation de la chaine en objet à envoyer
		String toSend = (getAddIP() + ":" + portUDPsend + ":test");

		// Creation de la trame
		DatagramPacket outPacket = new DatagramPacket(toSend.getBytes(), toSend.length(), broadcastIP, portUDPlistening_remoteUsr1);

		// envoi
		dgramSocket.send(outPacket);

		// boolen de validation de pseudonyme
		Boolean valid = true;

		// Attente des réponses pendant 5 secondes au plus

		Date oldDate = new Date();
		Date newDate = new Date();

		String response = null;
		String[] lstresponse = new String[4];
		// Each receive waits at most 1 s. The loop ends after 5 s in total, or at the first reply
		// that carries the same nickname.
		dgramSocket.setSoTimeout(1000);// blocking socket during 1 second
		System.out.print("Wait for pseudo validation ...\n");
		int nbReponse = 0;
		// on attend tant que le pseudo est valide et que le délai n'est pas écoulé
		while (((newDate.getTime() - oldDate.getTime()) < 5000) && valid) {
			// This counts loop passes, timeouts included, so the printed numbers can skip.
			nbReponse++;
			DatagramPacket inPacket = new DatagramPacket(buffer, buffer.length);

			Boolean arecu = true;
			try {
				dgramSocket.receive(inPacket);// throw exception timeout given by SocketTimeoutException
			} catch (Exception e) {
				
				arecu = false;
			}
			buffer = inPacket.getData();
			response = new String(buffer);
			if(arecu)
			{
				lstresponse = response.split(":");
				System.out.println("Remote user n°" + nbReponse);
				System.out.println("	IP : " + lstresponse[0]);
				System.out.println("	n°Port : " + lstresponse[1]);
				System.out.println("	pseudo : " + lstresponse[2]);
				
				// Every reply adds or updates its sender, even one whose nickname conflicts.
				// InetAddress.toString gives "host/ip", so index 1 is the address literal.
				this.addRemoteUser(InetAddress.getByName(lstresponse[0].split("/")[1]), Integer.parseInt(lstresponse[1]), lstresponse[2]);
				valid = (tmpPseudo.compareTo(lstresponse[2]) == 0) ? false:true;
				
			}

			newDate = new Date();

		}
		dgramSocket.close();
		if (valid == false){
			System.out.println("Nickname : " + tmpPseudo + " is taken !");
		}
		return valid;
	
		
	}
	
	public void addRemoteUser(InetAddress remoteUserIP, int remoteUserPort, String remoteUserPseudo)
	{
		RemoteUser tmpRemoteUser = new RemoteUser(remoteUserIP, remoteUserPort, remoteUserPseudo);
		// An existing entry is found through RemoteUser.equals and replaced; otherwise the new
		// entry is appended.
		int index = remoteUserList.indexOf(tmpRemoteUser);
		if(index != -1)
		{
			System.out.println("(" + pseudo + ") - " + "MAJ, IP(port) of user : " + remoteUserPseudo + " => " + remoteUserIP + "(" + remoteUserPort + ")");
			// Update info of this user
			remoteUserList.set(index, tmpRemoteUser);
		}
		else
		{
			System.out.println("(" + pseudo + ") - " + "Add new user IP(port) of user : " + remoteUserPseudo + " => " + remoteUserIP + "(" + remoteUserPort + ")");
			// Add user to the list
			remoteUserList.add(tmpRemoteUser);
		}
	}
	
	/**
	 * Allow the user to change its pseudonym by querying it from the CLI
	 * and then validating it with remote users.
	 * @throws IOException
	 */
	private void changePseudo() throws IOException
	{
		String oldPseudo = this.pseudo;
		
		// The user enters a new pseudo
		Scanner sc3 = new Scanner(System.in);
		String tmpPseudo = "";
		System.out.println("Enter new nickname :");
		tmpPseudo = sc3.nextLine();

		// Validation/re-entering if pseudonym taken
		while (validatePseudo(tmpPseudo) == false || tmpPseudo.equals(oldPseudo)) {
			System.out.println("Enter another nickname :");
			tmpPseudo = sc3.nextLine();
		}
		
		// Pseudonym is valid and is changed
		this.pseudo = tmpPseudo;
		System.out.println("Your new nickname : " + tmpPseudo + " is valid !");
		// Peers learn the new name only from this announcement.
		notify_remote_user();
		
	}
	
	public void printRemoteUserList()
	{
		System.out.println("Internal list of remote users:\n");
		for (int i = 0; i < remoteUserList.size(); i++) {
			String pseudo = remoteUserList.get(i).getPseudo();
			int Port = remoteUserList.get(i).getRemoteUserPort();
			System.out.println("(" + i + ")" + "Username:   " + pseudo + "\n" + "IP Adress:  " + remoteUserList.get(i).getRemoteUserIP() + "\n" + "Port:       " + Port + "\n" + "\n");
		}
	}
	
	public void getOneActiveUser() throws UnknownHostException{
		Scanner sc2 = new Scanner(System.in);
		System.out.println("Please, enter one active user that you saw on the list to start a conversation with");
		// The index is the number shown by printRemoteUserList. A non-numeric entry throws
		// NumberFormatException, and an out-of-range one does nothing.
		int index = Integer.parseInt(sc2.nextLine());
		if (index >= 0 && index < remoteUserList.size()) {
			System.out.println("This user is active, you can start to exchange messages");
			// This check keeps a peer from being added to the chat list twice.
			if (userChatList.contains(remoteUserList.get(index)))
				System.out.println("User " + remoteUserList.get(index).getPseudo() + " is already in chat with you");
			else {
				userChatList.add(remoteUserList.get(index));
				System.out.println("New chat with " + remoteUserList.get(index).getPseudo());
			}
		}


	}

	public static void main(String[] args) throws IOException, InterruptedException {		
		// usr1 listens on 20001, the port that every request and announcement targets. Its
		// nickname is given, so it skips validation.
		User usr1 = new User(12221, portUDPlistening_remoteUsr1, 22221,"Mike");
		
		User usr2 = new User(12222, 20002, 22222);
		
		usr2.printRemoteUserList();
		usr2.getOneActiveUser();
		usr2.changePseudo();
		
		System.out.println("Sleep mode for 5 seconds");
		// The listeners keep running during this pause, so packets that arrive are still answered
		// before shutdown.
		Thread.sleep(5000);
		
		usr1.threadListeningUDP.close();
		usr2.threadListeningUDP.close();
		
		
		System.out.println("Fin du programme");
	}

}
