/*
 * Walks a Bluetooth LE advertising scan record as a chain of fields, each a length byte, a type
 * byte and data, reading multi-byte values little-endian. It collects a serial number and whether
 * a product id matching one of two integer resources was seen. parse must run before
 * getSerialNumber and hasFoundSupportedDevice, which otherwise return 0 and false. The read
 * helpers and every skip move one shared cursor, and hasRemaining guards each read so a truncated
 * record ends parsing early instead of throwing.
 */
package com.dalvono.harrier.library.classes;

import android.content.Context;

import com.dalvono.merlin.library.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ScanRecordParser {

  private Context context;
  private ByteBuffer bufferArray;
  /**
   * An absolute index into the buffer; the ByteBuffer's own position is never moved, because every
   * read uses the absolute get methods.
   */
  private int position;
  private long serialNumber = 0;
  private boolean foundSupportedDevice = false;

  public ScanRecordParser(Context context, byte[] scanRecord) {
    this.context = context;
    this.position = 0;
    this.bufferArray = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
  }
  public void parse() {
    int fieldLength;
    int fieldName;
    StringBuilder deviceName = new StringBuilder();
    StringBuilder macAddress = new StringBuilder();
    fields:
    while (hasRemaining(1) && (fieldLength = getByte()) != 0) {
      // The length byte counts the type byte, so the data is one byte shorter.
      int dataLength = fieldLength - 1;
      if (!hasRemaining(1)) {
        break;
      }
      switch (fieldName = getByte()) {
        case 1: //  "Flags"
          if (!hasRemaining(1)) {
            break fields;
          }
          macAddress.append(String.format("%02X", getByte()));
          break;
        case 9: //  "Friendly Name"
          for (int remaining = dataLength; remaining > 0; remaining--) {
            if (!hasRemaining(1)) {
              break fields;
            }
            deviceName.append(String.format("%c", getByte() & 0xFF));
          }
          break;
        // The type byte is a signed Java byte, so 0xFF compares as -1.
        case -1: // "Manufacturer"
          if (!hasRemaining(2)) {
            break fields;
          }
          // Little-endian: bytes 0x43 0x02 read as 0x0243.
          int macAddressCompany = getShort();
          if (579 == macAddressCompany) { // Company ID 0x0243
            if (!hasRemaining(2)) {
              break fields;
            }
            macAddress.append(String.format("%c", getByte() & 0xFF));
            int vendorDefinedFlag = getByte();
            if (1 == vendorDefinedFlag) {
              if (!hasRemaining(1)) {
                break fields;
              }
              // The byte is sign-extended, so values above 127 turn negative before they are
              // compared with the resources.
              short iradiantSensorProductId = getByte();
              if (iradiantSensorProductId == context.getResources().getInteger(R.integer.mightysat_product_id)
                  || iradiantSensorProductId == context.getResources().getInteger(R.integer.mightysat_rx_product_id)) {
                foundSupportedDevice = true;
              }
            }
            if (!hasRemaining(4)) {
              break fields;
            }
            // Masking turns the signed int into an unsigned long; getInt returning -1 gives
            // 4294967295.
            serialNumber = getInt() & 0x0FFFFFFFFL;
          } else {
            // Subtracts the two company-id bytes already read.
            position += dataLength - 2; // skip another company's data
          }
          break;
        case 22: // "Service Data" = Bluetooth Low Energy Specification Advertising Service Data in BLE Advertising Packets
          if (!hasRemaining(2)) {
            break fields;
          }
          // Little-endian: bytes { 0x00, 0x20 } read as 0x2000.
          int containsSerialNumberOrProduct = getShort(); // Example Value = { 0x00, 0x20 }
          switch(containsSerialNumberOrProduct) {
            case 0x2000:
                if (!hasRemaining(2)) {
                  break fields;
                }
                int productId = getShort();
                if (productId == context.getResources().getInteger(R.integer.mightysat_product_id)
                    || productId == context.getResources().getInteger(R.integer.mightysat_rx_product_id)) {
                  foundSupportedDevice = true;
                }
              break;
            case 0x3000:
              if (!hasRemaining(4)) {
                break fields;
              }
              serialNumber = getInt() & 0x0FFFFFFFFL;
              break;
            default:
              position += dataLength - 2; // skip other service data
              break;
          }
          break;
        default:
          // Masking keeps length bytes above 127 positive; one is subtracted for the type byte
          // already read. Example: length 0x03 skips 2 bytes.
          position += (fieldLength & 0xFF) - 1; // skip the unmatched field's data
          break;
      }
    }
  }
  public long getSerialNumber() {
    return serialNumber;
  }
  public boolean hasFoundSupportedDevice() {
    return foundSupportedDevice;
  }

  private boolean hasRemaining(int count) {
    // Example: with a limit of 31 and position 30, a count of 1 passes and 2 fails; a negative
    // position always fails.
    return position >= 0 && position <= bufferArray.limit() - count;
  }

  /**
   * These read at the cursor and move it by the value's size; they throw IndexOutOfBoundsException
   * past the limit, which is why parse checks hasRemaining first.
   */
  public long getLong() {
    long value = bufferArray.getLong(position);
    position += 8;
    return value;
  }
  public int getInt() {
    int value = bufferArray.getInt(position);
    position += 4;
    return value;
  }
  public short getShort() {
    short value = bufferArray.getShort(position);
    position += 2;
    return value;
  }
  public byte getByte() {
    byte value =  bufferArray.get(position);
    position += 1;

    return value;
  }

}
