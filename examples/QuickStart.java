import com.calnovex.ethercat.data.EcState;
import com.calnovex.ethercat.master.EtherCATMaster;
import com.calnovex.ethercat.slave.CoE;
import com.calnovex.ethercat.slave.PDO;
import com.calnovex.ethercat.slave.Slave;
import com.calnovex.ethercat.sugar.MasterBuilder;

/**
 * The library's short example: brings the bus on adapter "sim0" to OP with its ESI file, lists the
 * slaves, reads an SDO and exchanges a process-data value, then closes the master.
 * Run it with: mvn -q compile exec:exec@example
 */
public class QuickStart {
    public static void main(String[] args) throws Exception {
        try (EtherCATMaster master = MasterBuilder.create()
                .network("sim0")
                .esiFile("stubs/esi/example-devices.xml")
                .targetState(EcState.OP)
                .startPdoAfterOp()
                .build()) {
            System.out.println(master + " state=" + master.state());
            for (Slave s : master.slaves()) {
                System.out.printf("  slave %d %-7s vendor=0x%X product=0x%X state=%s%n",
                        s.index(), s.name(), s.vendorId(), s.productId(), s.state());
            }

            Slave io = master.getSlave(2);
            CoE.SdoTypedResult<Long> product = io.coe().sdoReadUInt32((short) 0x1018, (byte) 2);
            System.out.printf("SDO 0x1018:02 of slave 2: ok=%s value=0x%X%n", product.ok, product.value);

            int[] n = new int[1], required = new int[1];
            io.PDO().writeOutputPdo(new byte[] {0x34, 0x12}, n, required);
            byte[] in = new byte[2];
            PDO.PdoIoStatus st = io.PDO().copyInputPdo(in, n, required);
            System.out.printf("outputs 0x1234 written, inputs read back: %s 0x%02X%02X%n", st, in[1], in[0]);
        }
    }
}
