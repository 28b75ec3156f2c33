package standin;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the stand-ins for the servers that the app can't have here, once, on this machine's free
 * ports: ChatServer, ImageStore (S3) and CognitoServer; then points the app at them through its
 * settings: the system properties appchat.server and appchat.s3.endpoint, and the AWS SDK's own
 * regions override for Cognito.
 */
public class StandIns {

    public static ChatServer chat;
    public static ImageStore images;

    public static synchronized void start() throws Exception {
        if (chat != null) {
            return;
        }
        images = new ImageStore();
        chat = new ChatServer(images.url() + "/image-store/");
        CognitoServer cognito = new CognitoServer();
        File regions = File.createTempFile("regions", ".xml");
        regions.deleteOnExit();
        Files.writeString(regions.toPath(), "<XML><Regions><Region><Name>us-east-1</Name><Endpoint><ServiceName>cognito-identity</ServiceName>"
                + "<Http>false</Http><Https>true</Https><Hostname>localhost:" + cognito.port() + "</Hostname></Endpoint></Region></Regions></XML>");
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.getPath());
        System.setProperty("appchat.server", chat.url());
        System.setProperty("appchat.s3.endpoint", images.url());
    }
}
