import java.net.InetAddress;
import java.util.Objects;

/**
 * Left out of equals and hashCode, so entries for one IP and port never differ by pseudonym.
 */
public class RemoteUser {

	// Identification information of the remote user
	protected InetAddress remoteUserIP;
	protected int remoteUserPort;
	protected String pseudo;

	/**
	 * Constructor of a remote user, as heard of through its announcement or its
	 * answer to a pseudonym request.
	 * @param remoteUserIP
	 * @param remoteUserPort TCP port of the remote user
	 * @param pseudo
	 */
	public RemoteUser(InetAddress remoteUserIP, int remoteUserPort, String pseudo) {
		super();
		this.remoteUserIP = remoteUserIP;
		this.remoteUserPort = remoteUserPort;
		this.pseudo = pseudo;
	}

	public InetAddress getRemoteUserIP() {
		return remoteUserIP;
	}

	public int getRemoteUserPort() {
		return remoteUserPort;
	}

	public String getPseudo() {
		return pseudo;
	}

	/**
	 * Two remote users are the same peer when their IP and port are equal,
	 * whatever their pseudonym, so that a peer changing its pseudonym is updated.
	 * @param obj
	 * @return boolean
	 */
	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false before any field is
		// compared.
		if (!(obj instanceof RemoteUser))
			return false;
		RemoteUser other = (RemoteUser) obj;
		return remoteUserIP.equals(other.remoteUserIP) && remoteUserPort == other.remoteUserPort;
	}

	/**
	 * Hash of the IP and port, the fields that equals compares.
	 * @return int
	 */
	@Override
	public int hashCode() {
		return Objects.hash(remoteUserIP, remoteUserPort);
	}
}
