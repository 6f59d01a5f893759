/*
 * Validates a firmware image file and extracts the fields that identify it. DecodeAndCheck reads
 * the whole file into memory, checks its length header and MD5 field, then reads a product info
 * block and a text partition table at fixed offsets. analyzeFwPtn turns that table into ptnList,
 * and getPtnTableByName finds the support-list and soft-version partitions, whose contents fill
 * supportList and the version and build strings. Results live in instance fields, so the getters
 * mean something only after DecodeAndCheck returns true; on false, fields set before the failing
 * step keep their values.
 */
package com.jaltatia.hipap.server.backend.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareCheck {
	private String strFirmwarePath;
    private String supportListString;

    /**
     * One row of the partition table: a name plus a base and size parsed from hex; DecodeAndCheck
     * adds PTN_FW_OFFSET to base to get a file offset.
     */
    class PTNTable {
        private String strPtnName;
        private long   base = 0;
        private long   size = 0;
        public String getStrPtnName() {
            return strPtnName;
        }
        public void setStrPtnName(String strPtnName) {
            this.strPtnName = strPtnName;
        }
        public long getBase() {
            return base;
        }
        public void setBase(long base) {
            this.base = base;
        }
        public long getSize() {
            return size;
        }
        public void setSize(long size) {
            this.size = size;
        }
    }
    /**
     * One support-list entry: the first and second colon-separated fields of a line.
     */
    class SupportNode {
        private String machineTypeString;
        private String machineVerString; 

        public String getMachineTypeString() {
            return machineTypeString;
        }
        public void setMachineTypeString(String machineTypeString) {
            this.machineTypeString = machineTypeString;
        }
        public String getMachineVerString() {
            return machineVerString;
        }
        public void setMachineVerString(String machineVerString) {
            this.machineVerString = machineVerString;
        }
    }

    private final static Logger logger = LoggerFactory.getLogger(FirmwareCheck.class);

    /**
     * Image layout: a 4-byte length at offset 0, the 16-byte MD5 field at 4, and product info at
     * 20 (a 4-byte length plus text, 4096 bytes), followed by the 2048-byte partition table. Files
     * must be between 0x2014 (8212) and 0x1000000 (16777216) bytes.
     */
    private final static long PTN_FMUPFILE_SIZE_MAX = 0x1000000; 
    private final static long PTN_FMUPFILE_SIZE_MIN = 0x2014;
    private final static long PTN_PRODUCTINFO_SIZE  = 4096;
    private final static long PTN_FWUPTABLE_SIZE    = 2048;
    private final static long PTN_PRODUCTINFO_BASE  = 20;
    /**
     * 20 + 4096 = 4116; through PTN_FW_OFFSET, partition bases are measured from here.
     */
    private final static long PTN_FMUPTABLE_BASE    = PTN_PRODUCTINFO_BASE + PTN_PRODUCTINFO_SIZE;
    private final static long PTN_FLASHTABLE_BASE   = PTN_FMUPTABLE_BASE + PTN_FWUPTABLE_SIZE;
    private final static String PTN_SUPPORTLIST_NAME = "support-list";
    private final static String PTN_SOFTVER_NAME     = "soft-version";
    private final static long PTN_FW_OFFSET          = PTN_FMUPTABLE_BASE;

    private final static int  MD5_BYTE_BASE          = 4;
    private final static int  MD5_BYTE_LEN           = 16;
    
    /**
     * Filled by analyzeFwPtn, cleared at the start of each of its calls, and searched by
     * getPtnTableByName.
     */
    private List<PTNTable> ptnList = new ArrayList<PTNTable>();
	private List<SupportNode> supportList = new ArrayList<SupportNode>();

	private String strFmupPtnTable; 

	private String strFlashPtnTable; 

	private String strProductInfoString;

	private String strSoftVerString; 

	private String strFullSoftVerString;  

	private String strBuiltDate;   

	private String strSupportListDesc;

	private String strMachineTypeString;

	private String strHardwareVersionString;


    public String getStrMachineTypeString() {
		return strMachineTypeString;
	}
	public void setStrMachineTypeString(String strMachineTypeString) {
		this.strMachineTypeString = strMachineTypeString;
	}
	public String getStrHardwareVersionString() {
		return strHardwareVersionString;
	}
	public void setStrHardwareVersionString(String strHardwareVersionString) {
		this.strHardwareVersionString = strHardwareVersionString;
	}
	public String getStrSupportListDesc() {
		return strSupportListDesc;
	}
	public void setStrSupportListDesc(String strSupportListDesc) {
		this.strSupportListDesc = strSupportListDesc;
	}
	public String getStrSoftVerString() {
		return strSoftVerString;
	}
	public void setStrSoftVerString(String strSoftVerString) {
		this.strSoftVerString = strSoftVerString;
	}
	public String getStrFullSoftVerString() {
		return strFullSoftVerString;
	}
	public void setStrFullSoftVerString(String strFullSoftVerString) {
		this.strFullSoftVerString = strFullSoftVerString;
	}
	public String getStrBuiltDate() {
		return strBuiltDate;
	}
	public void setStrBuiltDate(String strBuiltDate) {
		this.strBuiltDate = strBuiltDate;
	}
	public String getStrFmupPtnTable() {
		return strFmupPtnTable;
	}
	public void setStrFmupPtnTable(String strFmupPtnTable) {
		this.strFmupPtnTable = strFmupPtnTable;
	}
	public String getStrFlashPtnTable() {
		return strFlashPtnTable;
	}
	public void setStrFlashPtnTable(String strFlashPtnTable) {
		this.strFlashPtnTable = strFlashPtnTable;
	}
	public String getStrProductInfoString() {
		return strProductInfoString;
	}
	public void setStrProductInfoString(String strProductInfoString) {
		this.strProductInfoString = strProductInfoString;
    }

    public String getStrFirmwarePath() {
        return strFirmwarePath;
    }
    public void setStrFirmwarePath(String strFirmwarePath) {
        this.strFirmwarePath = strFirmwarePath;
    }

	public String getSupportListString() {
		return supportListString;
	}
	public void setSupportListString(String supportListString) {
		this.supportListString = supportListString;
	}

    public FirmwareCheck(String strFirmwarePath){
        setStrFirmwarePath(strFirmwarePath);
     }
	public void printPtn(PTNTable ptnTable) {
		System.out.println();
		System.out.println("Name = " + ptnTable.getStrPtnName());
		System.out.println("Base = " + ptnTable.getBase());
		System.out.println("Size = " + ptnTable.getSize());
	}

	/**
	 * Each entry is preceded by two blank lines, one printed here and one inside printPtn.
	 */
	public void printPtnList() {
		System.out.println("-------------------Ptn Table List-------------------");
		for (PTNTable ptnTable : this.ptnList) {
			System.out.println();
			printPtn(ptnTable);
		}
		System.out.println();
	}

	/**
	 * Matches names case-insensitively and returns the first match in table order, or null if none
	 * matches; compareToIgnoreCase is called on each stored name.
	 */
	public PTNTable getPtnTableByName(String strPtnName) {
		for (PTNTable ptnTable : this.ptnList) {
			if (0 == ptnTable.getStrPtnName().compareToIgnoreCase(strPtnName)) {
				return ptnTable;
			}
		}
		return null;
	}

	/**
	 * Parses the partition table text with one partition per newline-separated line and six
	 * space-separated tokens per line: type, name, base key, base value, size key, size value.
	 * Type and keys are only logged. The method returns false at the first line with a seventh
	 * token, leaving the earlier lines in ptnList, and true otherwise.
	 */
	public boolean analyzeFwPtn(String inString) {
		int index = 0;
		boolean errrOccur = false;
        String fwupString = inString;

		String strArray[] = fwupString.split("\n");
		PTNTable ptnTable = null;
        this.ptnList.clear();

		for (String ptnString : strArray) {
			logger.debug(ptnString);
            ptnString.trim();
			String strPtnPropertys[] = ptnString.split(" ");
			index = 0;
			errrOccur = false;
			ptnTable = new PTNTable();
			for (String strPtnProperty : strPtnPropertys) {
				strPtnProperty = strPtnProperty.replace('\r',' ').trim();
				switch (index) {
				case 0: {
					logger.debug("Ptn type = " + strPtnProperty);
					break;
				}
				case 1: {
					logger.debug("Ptn name = " + strPtnProperty);
					ptnTable.setStrPtnName(strPtnProperty);
					break;
				}
				case 2: {
					logger.debug("Ptn Base Key = " + strPtnProperty);
					break;
				}
				case 3: {
					logger.debug("Ptn Base Value = " + strPtnProperty);

					// Drops the first two characters (the 0x prefix) and parses the rest as hex,
					// so "0x1A00" gives 6656; text that is not hex, or is beyond int range, throws
					// NumberFormatException, which is not caught here.
					strPtnProperty = strPtnProperty.substring(2).toUpperCase(Locale.ROOT);
					ptnTable.setBase(Integer.parseInt(strPtnProperty, 16));
					break;
				}
				case 4: {
					logger.debug("Ptn Size Key = " + strPtnProperty);
					break;
				}
				case 5: {
					logger.debug("Ptn Size Value = " + strPtnProperty);
					strPtnProperty = strPtnProperty.substring(2).toUpperCase(Locale.ROOT);
					// Same hex rule as base: "0x200" gives 512.
					ptnTable.setSize(Integer.parseInt(strPtnProperty, 16));
					break;
				}
				default: {
					logger.error("Unknown Value = " + strPtnProperty);
					errrOccur = true;
				}
		   }
			   index++;
		   }
	       // A line is kept only with at most six tokens; fewer tokens leave the missing fields as
	       // a null name or a zero.
	       if (errrOccur) {
			    logger.error("Something error!");
			    return false;
		   }
	       this.ptnList.add(ptnTable);
	   }
		return true;
    }

	/**
	 * Joins supportList into "type:version;" pairs, so entries A/1 and B/2 give "A:1;B:2;" and an
	 * empty list gives an empty string; it must run after the list is parsed.
	 */
	public void SupportListToStr() {
		String strTmpString = new String("");
		for (SupportNode strNode : this.supportList) {
			strTmpString += strNode.getMachineTypeString() + ":" + strNode.getMachineVerString() + ";";
        }
        this.setStrSupportListDesc(strTmpString);
    }

	/**
	 * Runs each check in a fixed order, each step reading fields that earlier steps set; it logs
	 * and returns false at the first failed check or caught exception.
	 */
	public boolean DecodeAndCheck() {
        int fileLen = 0;
        byte[] fileBuf = null;
        byte[] ptnBuffer = null;
        byte[] ptnLenByte = null;

        File file = new File(this.getStrFirmwarePath());
        if (false == file.exists()) {
            logger.error(this.getStrFirmwarePath() + " - File not exist!");
            return false;
        }
        try {
            int readBytes = 0;
            byte[] byteFileLen = new byte[4];

            // The size is bounded before fileBuf is allocated, so at most 16 MiB is held in
            // memory.
            fileLen = (int) file.length();

            if (fileLen > PTN_FMUPFILE_SIZE_MAX) {
                logger.error("File too large!!!");
                return false;
            }
            if (fileLen < PTN_FMUPFILE_SIZE_MIN) {
                logger.error("File too small!!!");
                return false;
            }

            try (DataInputStream dis = new DataInputStream(new FileInputStream(file))) {
                fileBuf = new byte[fileLen];
                // A single read may return fewer bytes than requested; the comparison below treats
                // a short read as failure instead of looping.
                readBytes = dis.read(fileBuf);
            }
            logger.debug("fileLen leng = " + fileLen);
            if (fileLen != readBytes) {
                logger.error("Not read file complete!!!");
                return false;
            }
            /// Check the len
            System.arraycopy(fileBuf, 0, byteFileLen, 0, 4);
            // The 4-byte header at offset 0 must equal the real file size.
            fileLen = FormatTransfer.ntohl(byteFileLen);
            if (fileLen != readBytes) {
                logger.error("File lenth not match! fileLen = [" + fileLen + "], readBytes = [" + readBytes + "]");
                return false;
            }            
        } catch (Exception e) {
            logger.error("File operation error!!");
            e.printStackTrace();
            return false;
        }
        /// MD5 Check
        try {
            byte[] md5ByteInFile = new byte[MD5_BYTE_LEN];
            byte[] md5ByteLocal = null;

            System.arraycopy(fileBuf, MD5_BYTE_BASE, md5ByteInFile, 0, MD5_BYTE_LEN);
            // The stored digest is saved first and then overwritten with md5MagicCookie, so it
            // never feeds into its own hash; from here on, fileBuf holds the cookie bytes.
            System.arraycopy(md5MagicCookie, 0, fileBuf, MD5_BYTE_BASE, MD5_BYTE_LEN);
            
            MD5 myMd5Tool = new MD5();
            // Hashes fileLen - 4 bytes from offset 4, so the length header is left out and the
            // cookie bytes are included.
            myMd5Tool.update(fileBuf, MD5_BYTE_BASE, fileLen - MD5_BYTE_BASE);
            md5ByteLocal = myMd5Tool.digest();

            if (false == java.util.Arrays.equals(md5ByteInFile, md5ByteLocal)) {
                logger.error("Md5 not match!");
                return false;
            }
            // firmwareMd5 is set only when the digests match.
            firmwareMd5 = Convert.bytesToHexString(md5ByteLocal);
            logger.debug("Md5 match successfully!");
        } catch (Exception e) {
            logger.debug("Md5 check failed");
            e.printStackTrace();
            return false;
        }

        /// Product info
        try {
            ptnLenByte = new byte[4];
            System.arraycopy(fileBuf, (int) PTN_PRODUCTINFO_BASE, ptnLenByte, 0, 4);
            // dataLen comes from the 4 bytes at offset 20 and the text starts at 24; a dataLen
            // above 4096 fails, and a negative one throws and is caught.
            int dataLen = FormatTransfer.ntohl(ptnLenByte);
            if (dataLen > PTN_PRODUCTINFO_SIZE) {
                logger.debug("ptn file error!!");
                return false;
            }
            ptnBuffer = new byte[dataLen]; 
            System.arraycopy(fileBuf, (int) PTN_PRODUCTINFO_BASE + 4, ptnBuffer, 0, dataLen);

            // Decoded with the platform default charset.
            String strPtn = new String(ptnBuffer);
            logger.debug("ProductInfo:");
            logger.debug(strPtn);
            if (strPtn.length() >= PTN_PRODUCTINFO_SIZE) {
                logger.error("Something wrong with the productionfo size! size = " + strPtn.length());
                return false;
            }
            strPtn = strPtn.trim();
            // Expects "type:hardwareVersion", so "ABC:1.0" gives type ABC and version 1.0; text
            // with no colon makes strValue[1] throw, and the method returns false.
            String strValue[] = strPtn.split(":");                      
            this.setStrMachineTypeString(strValue[0]);
            this.setStrHardwareVersionString(strValue[1]);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        
        /// FMUP table
        try {
            ptnBuffer = new byte[(int) PTN_FWUPTABLE_SIZE]; 
            System.arraycopy(fileBuf, (int) PTN_FMUPTABLE_BASE, ptnBuffer, 0, (int) PTN_FWUPTABLE_SIZE);
            // A first byte of 0xFF rejects the table.
            if (ptnBuffer[0] == (byte) 0xFF) {
                logger.error("Error with the fmup table!!");
                return false;
            }
            int ptnEnd = 0;
            String strPtn = new String(ptnBuffer);
             // The table text ends at the first NUL byte; with no NUL in the 2048 bytes, indexOf
             // gives -1, substring throws, and the method returns false.
             ptnEnd = strPtn.indexOf(0);
            strPtn = strPtn.substring(0, ptnEnd);
            if (strPtn.length() >= PTN_FWUPTABLE_SIZE) {
                logger.error("Data length error!!");
                return false;
            }
            this.setStrFmupPtnTable(strPtn);
            logger.debug("Fwup Table:");
            logger.debug(strPtn);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // The partition lookups below depend on the ptnList built here.
        if (false == analyzeFwPtn(this.getStrFmupPtnTable())) {
            logger.debug("analyzeFwPtn failed");
            return false;
        }
        PTNTable ptnTableNode = getPtnTableByName(PTN_SUPPORTLIST_NAME);
        if (null == ptnTableNode) {
            logger.error("Not found the support-list partition!");
            return false;
        }
        // Bounds check for support-list: with base 0x1000 and size 0x200, 4096 + 512 + 4116 = 8724
        // must not exceed the file length.
        if (ptnTableNode.getBase() + ptnTableNode.getSize() + PTN_FW_OFFSET > fileLen) {
            logger.error("Before read support-list ptn, It will be out of the file bandary");
            return false;
        }
        // With size 0 nothing is read, so supportListString keeps its previous value, which is
        // null on a new object and makes the parse below throw and return false.
        if (ptnTableNode.getSize() > 0) {
            try {
                int ptnLen = 0;
               ptnLenByte = new byte[4];
                // The partition starts with a 4-byte text length, and the text begins 8 bytes in,
                // so bytes 4 to 7 are skipped; a length reaching past the file throws and is
                // caught.
                System.arraycopy(fileBuf, (int) (ptnTableNode.getBase() + PTN_FW_OFFSET), ptnLenByte, 0, 4);
                ptnLen = FormatTransfer.ntohl(ptnLenByte);
                ptnBuffer = new byte[ptnLen];
                System.arraycopy(fileBuf, (int) (ptnTableNode.getBase() + PTN_FW_OFFSET + 0x08), ptnBuffer, 0, ptnLen);
                setSupportListString(new String(ptnBuffer));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }        
        try {
            String strSupportList = getSupportListString();
            this.supportList.clear();
            logger.debug("support-list: " + strSupportList);
            // Lines are split on CRLF, and any line containing "SupportList" is skipped. Every
            // other line is split on ':' into type and version, as in "ABC:1.0"; a third field
            // fails the whole check, and a line with no colon gives a null version.
            String[] supportListNode = strSupportList.split("\r\n");
            for (String strLine : supportListNode) {
                if (strLine.indexOf("SupportList") == -1) {
                    SupportNode node = new SupportNode();
                    String[] strValuesStrings = strLine.split(":");
                    int index = 0;
                    for (String strValue : strValuesStrings) {
                        switch (index) {
                        case 0: {
                            node.setMachineTypeString(strValue);
                            break;
                        }
                        case 1: {
                            node.setMachineVerString(strValue);
                            break;
                        }
                        default: {
                            logger.error("Error Index Of the support list!!");
                            return false;
                        }
                        }
                        index++;
                    }
                    this.supportList.add(node);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        /// Support List list format
        SupportListToStr();
        /// soft-version ptn
        ptnTableNode = getPtnTableByName(PTN_SOFTVER_NAME);
        if (null == ptnTableNode) {
            logger.error("Not found the soft-version partition!");
            return false;
        }
        // Unlike support-list, these reads have no bounds check before them; an offset past the
        // file throws and is caught as failure. With size 0, the version and build fields stay
        // unset but the method still returns true.
        if (ptnTableNode.getSize() > 0) {
            try {
                int ptnLen = 0;
               ptnLenByte = new byte[4];
                System.arraycopy(fileBuf, (int) (ptnTableNode.getBase() + PTN_FW_OFFSET), ptnLenByte, 0, 4);
                ptnLen = FormatTransfer.ntohl(ptnLenByte);

                byte[] byteVer = new byte[3];
                StringBuilder strVerBuilder = new StringBuilder();

                System.arraycopy(fileBuf, (int) (ptnTableNode.getBase() + PTN_FW_OFFSET + 0x09), byteVer, 0, 3);
                // The bytes at partition offsets 9 to 11 are appended in decimal as signed Java
                // bytes, so 1, 2, 3 gives "1.2.3" and a byte above 127 prints negative.
                strVerBuilder.append(byteVer[0]);
                strVerBuilder.append('.');
                strVerBuilder.append(byteVer[1]);
                strVerBuilder.append('.');
                strVerBuilder.append(byteVer[2]);
                setStrSoftVerString(strVerBuilder.toString());

                // The build block starts 12 bytes in and is ptnLen - 4 bytes long; it needs at
                // least 8 bytes (16 hex characters), or the substrings below throw.
                ptnBuffer = new byte[ptnLen - 4];
                System.arraycopy(fileBuf, (int) (ptnTableNode.getBase() + PTN_FW_OFFSET + 0x0C), ptnBuffer, 0, ptnLen - 4);
                String tmpBuiltDateString = null;
                tmpBuiltDateString = Convert.bytesToHexString(ptnBuffer);
                logger.debug("Built Date string: " + tmpBuiltDateString);
                String strYearString = tmpBuiltDateString.substring(0, 4);
                String strYearMonth = tmpBuiltDateString.substring(4, 6);
                String strYearDate = tmpBuiltDateString.substring(6, 8);
                String strYearSeconds = tmpBuiltDateString.substring(8, 16);

                // Hex characters 8 to 15 are parsed as one hex number, so "0000E3A2" becomes "
                // Rel. 58274".
                strYearSeconds = " Rel. " + Integer.parseInt(strYearSeconds,16);
                
                // The first eight hex characters are kept unchanged, followed by the release
                // number.
                tmpBuiltDateString = strYearString + strYearMonth + strYearDate + strYearSeconds;
                setStrBuiltDate(tmpBuiltDateString);
                logger.debug("Built Date string: " + getStrBuiltDate());
                // For example, version "1.2.3" gives "1.2.3 Build " followed by those eight digits
                // and " Rel. 58274".
                setStrFullSoftVerString(getStrSoftVerString() + " Build " + getStrBuiltDate());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the live list that DecodeAndCheck rebuilds, not a copy.
     */
    public List<SupportNode> getSupportList(){
        return this.supportList;
    }

    // Written over the MD5 field of the image before the digest is computed
    private final static byte[] md5MagicCookie = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                                   0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    /**
     * The hex string of the digest that matched, set by DecodeAndCheck; setMd5 can overwrite it.
     */
    private String firmwareMd5;
    public void setMd5(String md5) {
        this.firmwareMd5 = md5;
    }
    public String getMd5() {
        return this.firmwareMd5;
    }

     /**
      * Manual test: checks one image at a fixed local path and prints the parsed support list,
      * versions and descriptions, or logs the failure.
      */
     public static void main(String[] args) {
        logger.debug("Test file reader!");
        FirmwareCheck fmware = new FirmwareCheck("E:\\[001]HiPAP\\NewFm\\Pharos-ver1-0-0-P29-[20130621-rel58258].bin");
        if (false == fmware.DecodeAndCheck()) {
            logger.error("Firmware not valid!!!");
        } else {
            List<SupportNode> supportList = null;

            supportList = fmware.getSupportList();
            for (SupportNode supportNode : supportList) {
                System.out.println("---------------------");
                System.out.println("Type: " + supportNode.getMachineTypeString());
                System.out.println("Version: " + supportNode.getMachineVerString());
            }            
            System.out.println("SoftVer: " + fmware.getStrSoftVerString());
            System.out.println("Built: " + fmware.getStrBuiltDate());
            System.out.println("MachineType: " + fmware.getStrMachineTypeString());
            System.out.println("HardtVer: " + fmware.getStrHardwareVersionString());
            System.out.println("SupportList: " + fmware.getStrSupportListDesc());
        }

        return;
    } 
}
