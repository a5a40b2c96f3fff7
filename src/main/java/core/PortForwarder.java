/*
 * Creates and removes port mappings on a UPnP internet gateway device. discover must run first,
 * because it stores the devices it finds in the shared static IGDs array. Every other method uses
 * only the first device, and while IGDs is null each of them does nothing, or returns -1 in the
 * case of map. map searches for a free external TCP port, map_udp and unmap_udp handle a fixed
 * pair of UDP ports, and toString formats the gateway's description. Checked exceptions from the
 * gateway are logged rather than thrown.
 */
package core;

import java.io.IOException;
import java.util.List;
import java.util.logging.Logger;

import net.sbbi.upnp.devices.UPNPDevice;
import net.sbbi.upnp.devices.UPNPRootDevice;
import net.sbbi.upnp.impls.InternetGatewayDevice;
import net.sbbi.upnp.messages.UPNPResponseException;

public class PortForwarder{
  public static final int TIMEOUT = 1000; 
  public static final int RETRY_LIMIT = 3; 
  /**
   * The external port moves by this amount between attempts in map.
   */
  public static final int RETRY_STEP = 10000; 

  public static InternetGatewayDevice[] IGDs;
  static {
    IGDs = null;
  }

  public static void discover(Logger logger){
    try {
      IGDs = InternetGatewayDevice.getDevices(TIMEOUT);
    } catch(IOException e){
      logger.info("Unable to find any IGD devices: " + e);
      IGDs = null;
    }
  }
  
  // return -1 when unable to build mapping, otherwise the port #
  public static int map(String intHost, int intPort, Logger logger){
    int mappedPort = -1;
    boolean done = false;
    try {
      if (IGDs != null) {
        InternetGatewayDevice testIGD = IGDs[0];
        // Tries intPort, intPort + 10000 and intPort + 20000; for intPort 8000 these are 8000,
        // 18000 and 28000.
        for(mappedPort = intPort; mappedPort < intPort+RETRY_STEP*RETRY_LIMIT; mappedPort += RETRY_STEP) {
          try{
            // testIGD.addPortMapping(description, remoteHostIP, internalPort, externalPort, internalClientIP, leaseTime, protocol);
            done = testIGD.addPortMapping("pCDN Client",null,intPort,mappedPort,intHost,0,"TCP");
            if(done){
              logger.info("Forwarding is OK with port: "+mappedPort);
              break;
            } 
          } catch(UPNPResponseException e){
            logger.info("Protocol error: " + e + " was using port: " + mappedPort);
            done = false;
          }
        } // tries RETRY_LIMIT times to found an available port
      }

      // If every candidate failed, mappedPort has stepped past the range, so -1 is returned
      // instead.
      if(done) return mappedPort;
      else return -1;
    } catch(IOException e){
      // An I/O error ends the search at once, even if candidate ports remain.
      logger.info("Unable to communicate with the NAT server: " + e + " was using port: " + mappedPort);
      return -1;
    }
  }

  public static void unmap(int extPort, Logger logger){
    try {
      if(IGDs != null){
        InternetGatewayDevice testIGD = IGDs[0];
        // Removes the TCP mapping on the external port and logs only when the gateway reports
        // success.
        boolean done = testIGD.deletePortMapping(null, extPort, "TCP");
        if(done) logger.info("Port "+extPort+" is unmapped.");
      }
    }catch(IOException e){
      logger.info("Unable to communicate with the NAT server: " + e);
        
    } catch(UPNPResponseException e){
      logger.info("Protocol error: " + e);
      
    }   
  }


 public static void map_udp(String intHost, int udpPortSender, int udpPortReceiver, Logger logger){

    try {
      if (IGDs != null) {
        InternetGatewayDevice testIGD = IGDs[0];
        int done = 1;
        // Request the port forwarding
        try{
              
          // Each UDP port is mapped to the same external number; done drops to 0 if either mapping
          // is refused, and a protocol error from the first skips the second.
          if(false == testIGD.addPortMapping("pCDN Client",null,udpPortSender,udpPortSender,intHost,0,"UDP"))
            done=0;
          if(false == testIGD.addPortMapping("pCDN Client",null,udpPortReceiver,udpPortReceiver,intHost,0,"UDP"))
            done=0;
          if(done > 0)
            logger.info("Port forwarding done with UDP port mappings");
              
        } catch(UPNPResponseException e){
          logger.info("Protocol error: " + e + " was using ports: "+udpPortSender+" and "+udpPortReceiver);
          
        }
      }
    }catch(IOException e){
	    logger.info("Unable to communicate with the NAT server: " + e+ " was using ports: "+udpPortSender+" and "+udpPortReceiver);
    }
  }

 public static void unmap_udp(int udpPortSender, int udpPortReceiver, Logger logger){
    try {
      if(IGDs != null){  
        InternetGatewayDevice testIGD = IGDs[0];
        // The results are not checked, so the log line appears whether or not the gateway removed
        // the mappings.
        testIGD.deletePortMapping(null, udpPortSender, "UDP");
        testIGD.deletePortMapping(null, udpPortReceiver, "UDP");
        logger.info("Ports "+udpPortSender+" and "+udpPortReceiver+" are unmapped.");
      }  
    }catch(IOException e){
      logger.info("Unable to communicate with the NAT server: " + e);
      
    } catch(UPNPResponseException e){
      logger.info("Protocol error: " + e);
    }       

  }




  /**
   * Produces "flag | port | firmware | manufacturer | model | number | type ; child types ;  | ",
   * or "flag | port |  Not Found | " when no gateway is known.
   */
  public static String toString(boolean uPNP_OK, int ext_port){
    List<UPNPDevice> children; String output = "";
    output += uPNP_OK + " | " + ext_port + " | "; 
    if(IGDs!=null&&IGDs.length>=1){
      UPNPRootDevice root = IGDs[0].getIGDRootDevice();

      children=root.getChildDevices();
      output += root.getVendorFirmware()+" | "+root.getManufacturer()+" | "+root.getModelName()+" | "+root.getModelNumber()+" | "+root.getDeviceType()+" ; ";
      if(children!=null){
        for(UPNPDevice ic : children){

          output += ic.getDeviceType()+" ; ";
        }
      }
      output += " | ";
      
    }else
      output += " Not Found | ";
  
    return output;
  }
}
