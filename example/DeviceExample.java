/*
 * A device program on the SDK: its server, device code and key come from the arguments. It runs
 * oneKeyStart, keeps a heartbeat, reports run, warning and history data, and answers what the
 * server pushes until Enter is pressed. Each callback is printed as it comes.
 */
import com.calsalio.jni.open.COpenSDK;
import com.calsalio.jni.open.bean.DevDataBean;
import com.calsalio.jni.open.bean.PacketData;
import com.calsalio.jni.open.bean.ServerAuthBean;
import com.calsalio.jni.open.inter.OnDataListener;

import java.util.HexFormat;
import java.util.List;

public class DeviceExample {
    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.out.println("usage: DeviceExample SERVER_IP SERVER_PORT DEVICE_CODE DEVICE_KEY");
            return;
        }
        ServerAuthBean server = new ServerAuthBean();
        server.setIp(args[0]);
        // The cast keeps the low 16 bits, so a port above 32767 turns negative: 40000 becomes
        // -25536.
        server.setPort((short) Integer.parseInt(args[1]));
        DevDataBean bean = new DevDataBean();
        bean.setDeviceCode(args[2]);
        bean.setDeviceKey(args[3]);
        bean.setConfigData(new byte[]{1, 0});
        bean.setServerAuthBean(server);

        COpenSDK sdk = COpenSDK.getInstance();
        // The short returned is the cmd of the device's reply to a push; here the pushed cmd is
        // echoed back.
        sdk.setOnServerDataListener(data -> {
            System.out.println("server data: cmd " + data.getCmd() + " " + HexFormat.of().formatHex(data.getData()));
            return data.getCmd();
        });
        // a control command sets the device's config, and the device answers with its new config
        sdk.setOnServerReceiver(command -> {
            System.out.println("control command: " + HexFormat.of().formatHex(command.getData()));
            bean.setConfigData(command.getData());
            // 260 is the cmd uploadConfig sends, so this reply reports the new config.
            return new PacketData((short) 260, bean.getConfigData());
        });
        // true only says the start went out; success or failure arrives later on the listener.
        System.out.println("oneKeyStart: " + sdk.oneKeyStart(bean, report("oneKeyStart")));
        sdk.setHeartBeat(5);
        sdk.uploadRun(new byte[]{0x12, 0x34}, report("run"));
        sdk.uploadWarm(new byte[]{0x01}, report("warning"));
        sdk.uploadHistory(List.of(new byte[]{0x12, 0x30}, new byte[]{0x12, 0x31}), report("history"));
        System.out.println("press Enter to stop");
        // Blocks until a byte or end of input arrives.
        System.in.read();
        sdk.stop();
    }

    private static OnDataListener report(String job) {
        return new OnDataListener() {
            @Override
            public void onSucess(String data) {
                System.out.println(job + " ok," + data);
            }

            @Override
            public void onFailed(String error) {
                System.out.println(job + " failed," + error);
            }
        };
    }
}
