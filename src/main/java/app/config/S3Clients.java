package app.config;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

public class S3Clients {

    /**
     * Each client is created on first use and reused afterwards; the context passed on later calls
     * is ignored.
     */
    private static CognitoCachingCredentialsProvider credentialsProvider;
    private static AmazonS3Client s3Client;
    private static TransferUtility transferUtility;

    /**
     * Gets an instance of CognitoCachingCredentialsProvider which is constructed using the given Context.
     *
     * @param context An Context instance.
     * @return A default credential provider.
     */
    private static CognitoCachingCredentialsProvider getCredentialsProvider(Context context) {
        // The application context is kept so the provider does not hold an Activity beyond its
        // lifetime.
        if (credentialsProvider == null) {
            credentialsProvider = new CognitoCachingCredentialsProvider(
                    context.getApplicationContext(),
                    "COGNITO_IDENTITY_POOL_ID", // Identity pool ID
                    Regions.fromName("ap-south-1") // Region
            );
        }

        return credentialsProvider;
    }

    /**
     * Gets an instance of S3 client
     *
     * @param context The context.
     * @return An S3 client.
     */
    public static AmazonS3Client getS3Client(Context context) {
        if (s3Client == null) {
            // The client shares the cached credentials provider and is pinned to region
            // ap-south-1.
            s3Client = new AmazonS3Client(getCredentialsProvider(context.getApplicationContext()));
            s3Client.setRegion(Region.getRegion(Regions.fromName("ap-south-1")));
        }
        return s3Client;
    }

    /**
     * Gets an instance of a S3 transfer utility which is constructed using the given Context.
     *
     * @param context An Context instance.
     * @return A default S3 transfer utility.
     */
    public static TransferUtility getTransferUtility(Context context) {
        if (transferUtility == null) {
            // Built on the shared S3 client, so all three objects share the same credentials.
            transferUtility = new TransferUtility(getS3Client(context.getApplicationContext()), context.getApplicationContext());
        }

        return transferUtility;
    }

}
