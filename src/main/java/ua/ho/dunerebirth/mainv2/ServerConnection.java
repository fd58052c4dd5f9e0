/*
 * Holds one TCP socket to the game server and its data streams, opened in the constructor and
 * replaced by reconnect. The address comes from the dunerebirth.server system property, with a
 * built-in default. The volatile connected and reconnecting flags let other threads see whether
 * the streams can be used.
 */
package ua.ho.dunerebirth.mainv2;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class ServerConnection {
   DataOutputStream output;
   DataInputStream input;
   volatile boolean connected;
   private String address = System.getProperty("dunerebirth.server") != null ? System.getProperty("dunerebirth.server") : "game-server.example:10002";
   volatile boolean reconnecting;
   SocketConnection socket;

   public ServerConnection() throws IOException {
      this.socket = (SocketConnection)Connector.open("socket://" + this.address);
      // keepalive on, receive buffer 64
      this.socket.setSocketOption((byte)2, 1);
      this.socket.setSocketOption((byte)3, 64);
      this.output = this.socket.openDataOutputStream();
      this.input = this.socket.openDataInputStream();
      this.connected = true;
   }

   final void reconnect() throws IOException {
      // The flags change first so readers on other threads stop using the old streams. If
      // reopening throws, connected stays false and reconnecting stays true.
      this.connected = false;
      this.reconnecting = true;
      if (this.socket != null) {
         this.output.close();
         this.input.close();
         this.socket.close();
      }

      this.socket = (SocketConnection)Connector.open("socket://" + this.address);
      this.socket.setSocketOption((byte)2, 1);
      System.out.println(this.socket.getSocketOption((byte)3));
      this.socket.setSocketOption((byte)3, 64);
      this.output = this.socket.openDataOutputStream();
      this.input = this.socket.openDataInputStream();
      this.connected = true;
      this.reconnecting = false;
      System.out.println("Connected");
   }
}
