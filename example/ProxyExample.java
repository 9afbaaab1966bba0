/*
 * Runs one client session against a broker through BrokerProxy: connect, list the services, submit
 * a job, read back its stored info, then disconnect. Every call after Connect reuses the same
 * ConnectionID, and each answer arrives in an object the caller creates and passes in, such as the
 * services Vector, the JobID and the second JobInfo.
 */
import com.dratetro.dms.broker.BrokerProxy;
import com.dratetro.dms.utils.ConnectionID;
import com.dratetro.dms.utils.ConnectionInfo;
import com.dratetro.dms.utils.JobID;
import com.dratetro.dms.utils.JobInfo;
import com.dratetro.dms.utils.JobParameterList;
import com.dratetro.dms.utils.Password;
import java.util.Vector;

/** Talks to a running broker: java -cp target/dms-broker.jar example/ProxyExample.java */
public class ProxyExample {

	public static void main(String[] args) throws Exception {
		BrokerProxy broker = new BrokerProxy("http://localhost");
		ConnectionID id = new ConnectionID();
		ConnectionInfo me = new ConnectionInfo();
		me.setUserName("Administrator");
		me.setPassword(new Password(""));
		System.out.println("Connect: " + broker.Connect(id, me));

		Vector<String> services = new Vector<String>();
		broker.ListServices(id, services);
		System.out.println("Services: " + services);

		JobInfo job = new JobInfo();
		job.setName("example");
		JobID jobID = new JobID();
		// jobID is created empty and is read only after this call, which is where it gets the ID
		// of the new job.
		System.out.println("SubmitJob: " + broker.SubmitJob(id, "com.dratetro.dms.Batch", job, new JobParameterList(), jobID));
		JobInfo stored = new JobInfo();
		broker.GetJobInfo(id, jobID, stored);
		System.out.println("Job " + jobID + ": " + stored.getStateName() + " (" + stored.getJobError() + ")");

		System.out.println("Disconnect: " + broker.Disconnect(id));
		// System.exit ends the process whatever threads BrokerProxy may have started, so main does
		// not wait on them.
		System.exit(0);
	}
}
