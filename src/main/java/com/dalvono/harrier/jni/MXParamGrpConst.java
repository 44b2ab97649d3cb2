package com.dalvono.harrier.jni;

/**
 * <b><u>MX Parameter Group Constants List</u></b><br><br>
 * The list of MX parameter group and parameter constants used in our
 * MMXBI library to decode MX packets and identify parameters. These
 * values are internal IDs that are passed in the MX parameter packets
 * and used by the library to identify the parameter in each packet.
 *
 * <dl>
 * <dt><b>Note:</b></dt>
 * <dd>
 * 	Required to config the MX board with the desired measure
 * </dd>
 * </dl>
 */
public interface MXParamGrpConst {
    /** This parameter group is mandatory and must be supported. */
    int MMXBI_PARAM_GRP_HARBI_SPO2     =                   0x00021000;

    /** SpO2 (percent oxygen saturation) value local index */
    int HARBI_PARAM_SPO2     =                      0x00;
    /** SpO2 confidence indication local index */
    int HARBI_PARAM_SPO2_CONF  =                    0x01;
    /** SpO2 exception indication local index */
    int HARBI_PARAM_SPO2_EXCEPT   =                 0x02;
    /** SpO2 state indication local index */
    int HARBI_PARAM_SPO2_STATE   =                  0x03;

    /** SpO2 state: invalid */
    short HARBI_PARAM_SPO2_INVALID            =    0x04;
    /** SpO2 state: low signal IQ */
    short HARBI_PARAM_SPO2_LOW_SIG_IQ             = 0x01;
    /** SpO2 state: startup */
    short HARBI_PARAM_SPO2_STARTUP             =   0x10;

    /** This parameter group is mandatory and must be supported. */
    int MMXBI_PARAM_GRP_HARBI_PR      =                 0x00021001;

    /** PR (pulse rate) value local index */
    int HARBI_PARAM_PR        =                     0x00;
    /** PR confidence indication local index */
    int HARBI_PARAM_PR_CONF     =                   0x01;
    /** PR exception indication local index */
    int HARBI_PARAM_PR_EXCEPT    =                  0x02;
    /** PR state indication local index */
    int HARBI_PARAM_PR_STATE     =                  0x03;

    /** PR state: invalid */
    short HARBI_PARAM_PR_INVALID                       =0x04;
    /** PR state: low confidence */
    short HARBI_PARAM_PR_LOW_CONF     =                0x01;
    /** PR state: startup */
    short HARBI_PARAM_PR_STARTUP =    0x10;

    /** This parameter group is mandatory and must be supported. */
    int MMXBI_PARAM_GRP_HARBI_PI   =                  0x00021002;

    /** PI (pulse strength) value local index */
    int HARBI_PARAM_PI         =                    0x00;
    /** PI (pulse strength) confidence indication local index */
    int HARBI_PARAM_PI_CONF      =                  0x01;
    /** PI (pulse strength) exception indication local index */
    int HARBI_PARAM_PI_EXCEPT     =                 0x02;

    /** PI (pulse strength) state: invalid */
    short HARBI_PARAM_PI_INVALID =                      0x04;
    /** PI (pulse strength) state: low confidence */
    short HARBI_PARAM_PI_LOW_CONF   =                  0x01;
    /** PI (pulse strength) state: startup */
    short HARBI_PARAM_PI_STARTUP  =                    0x10;

    /** This parameter group is mandatory and must be supported. */
    int MMXBI_PARAM_GRP_HARBI_PVI        =            0x00021003;

    /** PVI (perfusion variability index) value local index */
    int HARBI_PARAM_PVI        =                    0x00;
    /** PVI confidence indication local index */
    int HARBI_PARAM_PVI_CONF     =                  0x01;
    /** PVI exception indication local index */
    int HARBI_PARAM_PVI_EXCEPT    =                 0x02;

    /** This parameter group is optional and should be supported. */
    int MMXBI_PARAM_GRP_HARBI_RRP          =          0x00021004;

    /** Respiration rate (by plethysmograph) value local index */
    int HARBI_PARAM_RRP         =                   0x00;
    /** Respiration rate confidence indication local index */
    int HARBI_PARAM_RRP_CONF      =                 0x01;
    /** Respiration rate exception indication local index */
    int HARBI_PARAM_RRP_EXCEPT     =                0x02;
    /** Elapsed time since the reported respiration rate was last updated */
    int HARBI_PARAM_RRP_ELAPSED_TIME       =        0x03;
    /** Respiration rate state indication local index */
    int HARBI_PARAM_RRP_STATE       =               0x04;
    /** PR value used by RRP local index */
    int HARBI_PARAM_RRP_PR          =               0x05;
    /** Plethresmograph state indication local index */
    int HARBI_PARAM_RRP_PLETH_STATE  =              0x06;

    /** This parameter group is optional and should be supported. */
    int MMXBI_PARAM_GRP_HARBI_PREC_MODE   =         0x00021005;

    /** Precision (significant digits) for SpO2 value local index */
    int HARBI_PARAM_PREC_SPO2            =          0x00;
    /** Precision (significant digits) for PR value local index */
    int HARBI_PARAM_PREC_PR              =          0x01;
    /** Precision (significant digits) for PI value local index */
    int HARBI_PARAM_PREC_PI               =         0x02;
    /** Precision (significant digits) for PVI value local index */
    int HARBI_PARAM_PREC_PVI              =         0x03;
    /** Precision (significant digits) for RRP value local index */
    int HARBI_PARAM_PREC_RRP               =        0x04;

    /** This parameter group is optional and should be supported. */
    int MMXBI_PARAM_GRP_HARBI_SIG_DIGITS    =       0x00021006;

    /** Significant digits for SpO2 value's local index */
    int HARBI_PARAM_SIG_DIGITS_SPO2         =       0x00;
    /** Significant digits for PR value's local index */
    int HARBI_PARAM_SIG_DIGITS_PR        =          0x01;
    /** Significant digits for PI value's local index */
    int HARBI_PARAM_SIG_DIGITS_PI         =         0x02;
    /** Significant digits for PVI value's local index */
    int HARBI_PARAM_SIG_DIGITS_PVI        =         0x03;
    /** Significant digits for RRP value's local index */
    int HARBI_PARAM_SIG_DIGITS_RRP         =        0x04;

    /** This parameter group is mandatory and must be supported. */
    int MMXBI_PARAM_GRP_HARBI_SYS_EXC    =          0x00021007;

    /** System exceptions local index */
    int HARBI_PARAM_SYS_EXCEPT  =                   0x00;

    /** This parameter group is mandatory and must be supported. */
    int MMXBI_PARAM_GRP_HARBI_MODE         =        0x00021008;

    /** SpO2 averaging time parameter local index */
    int HARBI_PARAM_MODE_SPO2_AVG_TIME  =           0x00;
    /** SpO2 sensitivity setting parameter local index */
    int HARBI_PARAM_MODE_SENSITIVITY  =             0x01;
    /** FastSat mode parameter local index */
    int HARBI_PARAM_MODE_FASTSAT =                  0x02;
    /** RTB mode parameter local index */
    int HARBI_PARAM_MODE_RTB =                      0x03;

    /** This parameter group is optional and should be supported. */
    int MMXBI_PARAM_GRP_HARBI_MODE2     =           0x00021009;

    /** Board mode 2 wave config data local index */
    int HARBI_PARAM_MODE2_WAVE_CONFIG     =         0x00;
    /** Line frequency setting parameter local index */
    int HARBI_PARAM_MODE2_LINE_FREQ =               0x01;

    /** This parameter group is mandatory and must be supported. */
    int MMXBI_PARAM_GRP_HARBI_BOARD_FAIL     =      0x0002100A;

    /** Internal mmxbi.lib use only - no data is available, internal use only */
    int HARBI_PARAM_BOARD_FAIL             =       0x00;
    /** board failure indication local index */
    int HARBI_PARAM_DIAG_FAIL              =       0x01;

    /** This parameter group is optional and should be supported. */
    int MMXBI_PARAM_GRP_HARBI_VERSION       =       0x0002100C;

    /** Board type indication (see enum A_MXBI_BOARD_TYPE for possible values) local index */
    int HARBI_PARAM_BOARD_TYPE              =       0x00;
    /** Production identification (production lot and MX chip version) local index */
    int HARBI_PARAM_PROD_ID                 =       0x01;
    /** DSP version number local index */
    int HARBI_PARAM_DSP_VER                 =       0x02;
    /** Board protocol revision number local index */
    int HARBI_PARAM_PROTOCOL_REV            =       0x03;

    /** Available parameters local index */
    int HARBI_PARAM_AVAIL_PARAMS                  = 0x04;
    /** SpO2 build string local index */
    int HARBI_PARAM_SPO2_VER                      = 0x08;
    /** Site identification (factory) local index */
    int HARBI_PARAM_BOARD_SITE_ID                 = 0x09;
    /** Enable diagnostic raw waveform transmission (RAM-based parameter) */
    int HARBI_PARAM_ENC_RAW_WAVES                 = 0x0A;

    /** This parameter group is mandatory and must be supported. */
    int MMXBI_PARAM_GRP_HARBI_SENSOR          =      0x0002100B;

    /** Sensor type local index */
    int HARBI_PARAM_SENSOR_TYPE             =       0x00;
    /** Sensor family local index */
    int HARBI_PARAM_SENSOR_FAMILY           =       0x01;
    /** Sensor algorithm type local index */
    int HARBI_PARAM_SENSOR_ALG_TYPE         =       0x02;
    /** Sensor parameters local index */
    int HARBI_PARAM_SENSOR_PARAMS           =       0x03;

    /** This parameter group is optional and should be supported. */
    int MMXBI_PARAM_GRP_HARBI_ENV_NOISE    =        0x0002100F;

    /** MMXBD library internal function, no data available */
    int HARBI_PARAM_CURR_FIRST_PROBEOFF_STAT         =0x01;

    /** This parameter group is mandatory and must be supported. */
    int MMXBI_PARAM_GRP_HARBI_LED_CURRENT      =     0x00021010;

    /** MMXBD library internal functions, no data available */
    int HARBI_PARAM_POSSIBLE_BOARD_PARAMS        =  0x04;

    /** This parameter group is mandatory and must be supported. */
    int MMXBI_PARAM_GRP_HARBI_CNV_LED_CURRENT  =     0x00021011;

    /** This parameter group is mandatory and must be supported. */
    int MMXBI_PARAM_GRP_HARBI_MC             =       0x0002100D;

    /** This parameter group is mandatory and must be supported. */
    int MMXBI_PARAM_GRP_HARBI_LED_DC        =        0x00021012;

    /** This parameter group is mandatory and must be supported. */
    int MMXBI_PARAM_GRP_HARBI_MEMORY    =            0x00021013;

    /** This parameter group is mandatory and must be supported. */
    int MMXBI_PARAM_GRP_HARBI_CAL       =            0x0002100E;

    /** This parameter group is mandatory and must be supported. */
    int MMXBI_PARAM_GRP_HARBI_DEBUG    =             0x00021014;


    /** Waveform parameter group */
    int MMXBI_PARAM_GRP_INT_HARBI_WAVEFORM      = 0x10020000;

    /** 0: CH1, DC, 12 BIT, NN signed 12-bit value. */
    int HARBI_WAVEFORM_CH1		 =                 0x00;
    /** 1: CH2, DC, 12 BIT, NN signed 12-bit value. */
    int HARBI_WAVEFORM_CH2 	  =                    0x01;
    /** 2: pleth, DC, 12 BIT, NN signed 12-bit value. */
    int HARBI_WAVEFORM_AS_IR  =                     0x02;
    /** 3: pleth AC (centered), 7 BIT, NN signed 7-bit value +64 (i.e. range = 0-127) */
    int HARBI_WAVEFORM_CAS_IR   =                   0x03;
    /** 4: raw SIG_IQ, 8 bit, 0.8 format (so range is 0-128). */
    int HARBI_WAVEFORM_SIG_IQ    =                  0x04;
    /** 5: raw SIG_IQ_AV, 8 bit, 0.8 format (so range is 0-128). */
    int HARBI_WAVEFORM_SIG_IQ_AV     =              0x05;

    
    // ---------------START: NON DOCUMENTED---------------------------
    /** Possible board parameter */
    int HARBI_PARAM_BOARD_PARAMS    =               0x05;

    /** board mode parameter */
    int HARBI_PARAM_BOARD_MODE =                     0x06;

    /** board features parameter */
    int HARBI_PARAM_BOARD_FEATURES                  = 0x07;
    // ---------------END: NON DOCUMENTED---------------------------    
}
