/*
 * Checks that S3Clients hands out one shared AmazonS3Client set to the ap-south-1 region, plus one
 * shared TransferUtility. Later calls with the same context return the very same instances.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class S3ClientsTest {
    @Test
    public void sharedClientInApSouth1AndItsTransferUtility() {
        Context context = RuntimeEnvironment.getApplication();
        AmazonS3Client client = S3Clients.getS3Client(context);
        assertEquals("ap-south-1", client.getRegionName());
        // assertSame, not equals: callers must share the identical client object rather than get a
        // new one per call.
        assertSame(client, S3Clients.getS3Client(context));
        TransferUtility transferUtility = S3Clients.getTransferUtility(context);
        assertNotNull(transferUtility);
        assertSame(transferUtility, S3Clients.getTransferUtility(context));
    }
}
