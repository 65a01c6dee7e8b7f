/*
 * Builds a host with a serial service and the example network, which holds an unsolicited receiver
 * and one device with a polled input at address 1 and a writable output at address 2. After start
 * it returns early on a network fault. Otherwise it sends one direct read, subscribes the input
 * and waits for a polled value, and commands the output and waits for a written status and an
 * unsolicited message. Last it prints the network's spy page and stops.
 */
package example;

import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.serial.BSerialService;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BHost;

/**
 * Plays the host's part: builds a station with the example's network on the serial port named
 * by the first argument, starts it, reads, polls and writes through it, and stops it.
 */
public class Main
{
  public static void main(String[] args)
    throws Exception
  {
    BHost host = new BHost();
    host.add("serialService", new BSerialService());
    BExampleNetwork network = new BExampleNetwork();
    network.getSerialPortConfig().setPortName(args.length > 0 ? args[0] : "none");
    host.add("exampleNetwork", network);
    BExampleUnsolicitedReceive unsolicited = new BExampleUnsolicitedReceive();
    network.add("unsolicited", unsolicited);
    BExampleDevice device = new BExampleDevice();
    network.add("device", device);
    BNumericPoint input = new BNumericPoint();
    BExampleProxyExt inputExt = new BExampleProxyExt();
    inputExt.setAddress(1);
    input.add("proxyExt", inputExt);
    device.add("input", input);
    BNumericWritable output = new BNumericWritable();
    BExampleProxyExt outputExt = new BExampleProxyExt();
    outputExt.setAddress(2);
    output.add("proxyExt", outputExt);
    device.add("output", output);

    host.start();
    if (network.isFault())
    {
      System.out.println("Network fault: " + network.getFaultCause());
      host.stop();
      return;
    }

    LineProtocol.Request read = new LineProtocol.Request(1);
    System.out.println("Read \"" + read + "\" answered \"" + network.sendSync(read) + "\"");

    inputExt.readSubscribed(null);
    // Each wait loop checks every 20 ms for at most 250 rounds, about 5 seconds, and leaves as
    // soon as the status is no longer null.
    for (int i = 0; i < 250 && input.getOutStatusValue().getStatus().isNull(); i++)
      Thread.sleep(20);
    System.out.println("Polled input: " + input.getOutStatusValue());

    output.command(new BStatusNumeric(42));
    // This wait also needs an unsolicited message, so it ends only when both have arrived or the
    // rounds run out.
    for (int i = 0; i < 250 && (output.getOutStatusValue().getStatus().isNull() || unsolicited.getLastMessage() == null); i++)
      Thread.sleep(20);
    System.out.println("Written output: " + output.getOutStatusValue());

    network.spy(new SpyWriter(System.out));
    host.stop();
  }
}
