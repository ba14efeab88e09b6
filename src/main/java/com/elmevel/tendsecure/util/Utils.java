/*
 * Stateless static helpers for the app's screens: sign-up and email validation, password strength
 * checks, dialog and progress-fragment handling, font loading, and queries on camera devices and
 * their power state. Sign-up validation runs through checkSignUpData, which calls the username,
 * empty-field, password and email checks in that order and returns the string resource id of the
 * first failure, or 0 on success. Email validation goes from isEmailValid through a character
 * blacklist, a split at '@', then IsValidDomain (checked against TLD_LIST) and IsValidLocalPart.
 * Password strength combines a four-character username-overlap test with character-class rules
 * built from the small private code-point predicates at the end.
 */
package com.elmevel.tendsecure.util;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DeviceHardware;
import com.renriza.mobilesdk.DevicePower;
import com.renriza.mobilesdk.DeviceStatus;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.ServicesManager;
import com.elmevel.tendsecure.R;
import com.elmevel.tendsecure.fragment.AuthenticationUI.ProgressDialogFragment;
import com.elmevel.tendsecure.fragment.CameraControlsUI.OverlayHelpDialogFragment;
import com.elmevel.tendsecure.model.TendFontType;
import com.elmevel.tendsecure.receiver.fcm.RegistrationIntentService;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * Characters that fail an email outright: isEmailValid rejects the address if any of its
     * characters occurs anywhere in this string.
     */
    private static String BLACKLIST_CHARACTERS = "\" ,:;<>[]()\\";

    /**
     * Comma-separated list of accepted top-level domains, with a comma at the very start and end
     * so that every entry, including the first and last, can be found as ",NAME,". This keeps a
     * short name from matching inside a longer one. ASCII entries are uppercase and the others are
     * kept as they are, which is why IsValidDomain tries both an uppercase and a lowercase form.
     */
    private static String TLD_LIST = ",AAA,AARP,ABARTH,ABB,ABBOTT,ABBVIE,ABC,ABLE,ABOGADO,ABUDHABI,AC,ACADEMY," +
            "ACCENTURE,ACCOUNTANT,ACCOUNTANTS,ACO,ACTIVE,ACTOR,AD,ADAC,ADS,ADULT,AE,AEG,AERO,AETNA,AF,AFAMILYCOMPANY,AFL,AFRICA,AG,AGAKHAN,AGENCY,AI,AIG,AIGO,AIRBUS,AIRFORCE,AIRTEL,AKDN,AL,ALFAROMEO,ALIBABA,ALIPAY,ALLFINANZ,ALLSTATE,ALLY,ALSACE,ALSTOM,AM,AMERICANEXPRESS,AMERICANFAMILY,AMEX,AMFAM,AMICA,AMSTERDAM,ANALYTICS,ANDROID,ANQUAN,ANZ,AO,AOL,APARTMENTS,APP,APPLE,AQ,AQUARELLE,AR,ARAB,ARAMCO,ARCHI,ARMY,ARPA,ART,ARTE,AS,ASDA,ASIA,ASSOCIATES,AT,ATHLETA,ATTORNEY,AU,AUCTION,AUDI,AUDIBLE,AUDIO,AUSPOST,AUTHOR,AUTO,AUTOS,AVIANCA,AW,AWS,AX,AXA,AZ,AZURE,BA,BABY,BAIDU,BANAMEX,BANANAREPUBLIC,BAND,BANK,BAR,BARCELONA,BARCLAYCARD,BARCLAYS,BAREFOOT,BARGAINS,BASEBALL,BASKETBALL,BAUHAUS,BAYERN,BB,BBC,BBT,BBVA,BCG,BCN,BD,BE,BEATS,BEAUTY,BEER,BENTLEY,BERLIN,BEST,BESTBUY,BET,BF,BG,BH,BHARTI,BI,BIBLE,BID,BIKE,BING,BINGO,BIO,BIZ,BJ,BLACK,BLACKFRIDAY,BLANCO,BLOCKBUSTER,BLOG,BLOOMBERG,BLUE,BM,BMS,BMW,BN,BNL,BNPPARIBAS,BO,BOATS,BOEHRINGER,BOFA,BOM,BOND,BOO,BOOK,BOOKING,BOOTS,BOSCH,BOSTIK,BOSTON,BOT,BOUTIQUE,BOX,BR,BRADESCO,BRIDGESTONE,BROADWAY,BROKER,BROTHER,BRUSSELS,BS,BT,BUDAPEST,BUGATTI,BUILD,BUILDERS,BUSINESS,BUY,BUZZ,BV,BW,BY,BZ,BZH,CA,CAB,CAFE,CAL,CALL,CALVINKLEIN,CAM,CAMERA,CAMP,CANCERRESEARCH,CANON,CAPETOWN,CAPITAL,CAPITALONE,CAR,CARAVAN,CARDS,CARE,CAREER,CAREERS,CARS,CARTIER,CASA,CASE,CASEIH,CASH,CASINO,CAT,CATERING,CATHOLIC,CBA,CBN,CBRE,CBS,CC,CD,CEB,CENTER,CEO,CERN,CF,CFA,CFD,CG,CH,CHANEL,CHANNEL,CHASE,CHAT,CHEAP,CHINTAI,CHRISTMAS,CHROME,CHRYSLER,CHURCH,CI,CIPRIANI,CIRCLE,CISCO,CITADEL,CITI,CITIC,CITY,CITYEATS,CK,CL,CLAIMS,CLEANING,CLICK,CLINIC,CLINIQUE,CLOTHING,CLOUD,CLUB,CLUBMED,CM,CN,CO,COACH,CODES,COFFEE,COLLEGE,COLOGNE,COM,COMCAST,COMMBANK,COMMUNITY,COMPANY,COMPARE,COMPUTER,COMSEC,CONDOS,CONSTRUCTION,CONSULTING,CONTACT,CONTRACTORS,COOKING,COOKINGCHANNEL,COOL,COOP,CORSICA,COUNTRY,COUPON,COUPONS,COURSES,CR,CREDIT,CREDITCARD,CREDITUNION,CRICKET,CROWN,CRS,CRUISE,CRUISES,CSC,CU,CUISINELLA,CV,CW,CX,CY,CYMRU,CYOU,CZ,DABUR,DAD,DANCE,DATA,DATE,DATING,DATSUN,DAY,DCLK,DDS,DE,DEAL,DEALER,DEALS,DEGREE,DELIVERY,DELL,DELOITTE,DELTA,DEMOCRAT,DENTAL,DENTIST,DESI,DESIGN,DEV,DHL,DIAMONDS,DIET,DIGITAL,DIRECT,DIRECTORY,DISCOUNT,DISCOVER,DISH,DIY,DJ,DK,DM,DNP,DO,DOCS,DOCTOR,DODGE,DOG,DOHA,DOMAINS,DOT,DOWNLOAD,DRIVE,DTV,DUBAI,DUCK,DUNLOP,DUNS,DUPONT,DURBAN,DVAG,DVR,DZ,EARTH,EAT,EC,ECO,EDEKA,EDU,EDUCATION,EE,EG,EMAIL,EMERCK,ENERGY,ENGINEER,ENGINEERING,ENTERPRISES,EPOST,EPSON,EQUIPMENT,ER,ERICSSON,ERNI,ES,ESQ,ESTATE,ESURANCE,ET,ETISALAT,EU,EUROVISION,EUS,EVENTS,EVERBANK,EXCHANGE,EXPERT,EXPOSED,EXPRESS,EXTRASPACE,FAGE,FAIL,FAIRWINDS,FAITH,FAMILY,FAN,FANS,FARM,FARMERS,FASHION,FAST,FEDEX,FEEDBACK,FERRARI,FERRERO,FI,FIAT,FIDELITY,FIDO,FILM,FINAL,FINANCE,FINANCIAL,FIRE,FIRESTONE,FIRMDALE,FISH,FISHING,FIT,FITNESS,FJ,FK,FLICKR,FLIGHTS,FLIR,FLORIST,FLOWERS,FLY,FM,FO,FOO,FOOD,FOODNETWORK,FOOTBALL,FORD,FOREX,FORSALE,FORUM,FOUNDATION,FOX,FR,FREE,FRESENIUS,FRL,FROGANS,FRONTDOOR,FRONTIER,FTR,FUJITSU,FUJIXEROX,FUN,FUND,FURNITURE,FUTBOL,FYI,GA,GAL,GALLERY,GALLO,GALLUP,GAME,GAMES,GAP,GARDEN,GB,GBIZ,GD,GDN,GE,GEA,GENT,GENTING,GEORGE,GF,GG,GGEE,GH,GI,GIFT,GIFTS,GIVES,GIVING,GL,GLADE,GLASS,GLE,GLOBAL,GLOBO,GM,GMAIL,GMBH,GMO,GMX,GN,GODADDY,GOLD,GOLDPOINT,GOLF,GOO,GOODHANDS,GOODYEAR,GOOG,GOOGLE,GOP,GOT,GOV,GP,GQ,GR,GRAINGER,GRAPHICS,GRATIS,GREEN,GRIPE,GROCERY,GROUP,GS,GT,GU,GUARDIAN,GUCCI,GUGE,GUIDE,GUITARS,GURU,GW,GY,HAIR,HAMBURG,HANGOUT,HAUS,HBO,HDFC,HDFCBANK,HEALTH,HEALTHCARE,HELP,HELSINKI,HERE,HERMES,HGTV,HIPHOP,HISAMITSU,HITACHI,HIV,HK,HKT,HM,HN,HOCKEY,HOLDINGS,HOLIDAY,HOMEDEPOT,HOMEGOODS,HOMES,HOMESENSE,HONDA,HONEYWELL,HORSE,HOSPITAL,HOST,HOSTING,HOT,HOTELES,HOTELS,HOTMAIL,HOUSE,HOW,HR,HSBC,HT,HU,HUGHES,HYATT,HYUNDAI,IBM,ICBC,ICE,ICU,ID,IE,IEEE,IFM,IKANO,IL,IM,IMAMAT,IMDB,IMMO,IMMOBILIEN,IN,INDUSTRIES,INFINITI,INFO,ING,INK,INSTITUTE,INSURANCE,INSURE,INT,INTEL,INTERNATIONAL,INTUIT,INVESTMENTS,IO,IPIRANGA,IQ,IR,IRISH,IS,ISELECT,ISMAILI,IST,ISTANBUL,IT,ITAU,ITV,IVECO,IWC,JAGUAR,JAVA,JCB,JCP,JE,JEEP,JETZT,JEWELRY,JIO,JLC,JLL,JM,JMP,JNJ,JO,JOBS,JOBURG,JOT,JOY,JP,JPMORGAN,JPRS,JUEGOS,JUNIPER,KAUFEN,KDDI,KE,KERRYHOTELS,KERRYLOGISTICS,KERRYPROPERTIES,KFH,KG,KH,KI,KIA,KIM,KINDER,KINDLE,KITCHEN,KIWI,KM,KN,KOELN,KOMATSU,KOSHER,KP,KPMG,KPN,KR,KRD,KRED,KUOKGROUP,KW,KY,KYOTO,KZ,LA,LACAIXA,LADBROKES,LAMBORGHINI,LAMER,LANCASTER,LANCIA,LANCOME,LAND,LANDROVER,LANXESS,LASALLE,LAT,LATINO,LATROBE,LAW,LAWYER,LB,LC,LDS,LEASE,LECLERC,LEFRAK,LEGAL,LEGO,LEXUS,LGBT,LI,LIAISON,LIDL,LIFE,LIFEINSURANCE,LIFESTYLE,LIGHTING,LIKE,LILLY,LIMITED,LIMO,LINCOLN,LINDE,LINK,LIPSY,LIVE,LIVING,LIXIL,LK,LOAN,LOANS,LOCKER,LOCUS,LOFT,LOL,LONDON,LOTTE,LOTTO,LOVE,LPL,LPLFINANCIAL,LR,LS,LT,LTD,LTDA,LU,LUNDBECK,LUPIN,LUXE,LUXURY,LV,LY,MA,MACYS,MADRID,MAIF,MAISON,MAKEUP,MAN,MANAGEMENT,MANGO,MAP,MARKET,MARKETING,MARKETS,MARRIOTT,MARSHALLS,MASERATI,MATTEL,MBA,MC,MCKINSEY,MD,ME,MED,MEDIA,MEET,MELBOURNE,MEME,MEMORIAL,MEN,MENU,MEO,MERCKMSD,METLIFE,MG,MH,MIAMI,MICROSOFT,MIL,MINI,MINT,MIT,MITSUBISHI,MK,ML,MLB,MLS,MM,MMA,MN,MO,MOBI,MOBILE,MOBILY,MODA,MOE,MOI,MOM,MONASH,MONEY,MONSTER,MOPAR,MORMON,MORTGAGE,MOSCOW,MOTO,MOTORCYCLES,MOV,MOVIE,MOVISTAR,MP,MQ,MR,MS,MSD,MT,MTN,MTR,MU,MUSEUM,MUTUAL,MV,MW,MX,MY,MZ,NA,NAB,NADEX,NAGOYA,NAME,NATIONWIDE,NATURA,NAVY,NBA,NC,NE,NEC,NET,NETBANK,NETFLIX,NETWORK,NEUSTAR,NEW,NEWHOLLAND,NEWS,NEXT,NEXTDIRECT,NEXUS,NF,NFL,NG,NGO,NHK,NI,NICO,NIKE,NIKON,NINJA,NISSAN,NISSAY,NL,NO,NOKIA,NORTHWESTERNMUTUAL,NORTON,NOW,NOWRUZ,NOWTV,NP,NR,NRA,NRW,NTT,NU,NYC,NZ,OBI,OBSERVER,OFF,OFFICE,OKINAWA,OLAYAN,OLAYANGROUP,OLDNAVY,OLLO,OM,OMEGA,ONE,ONG,ONL,ONLINE,ONYOURSIDE,OOO,OPEN,ORACLE,ORANGE,ORG,ORGANIC,ORIGINS,OSAKA,OTSUKA,OTT,OVH,PA,PAGE,PANASONIC,PANERAI,PARIS,PARS,PARTNERS,PARTS,PARTY,PASSAGENS,PAY,PCCW,PE,PET,PF,PFIZER,PG,PH,PHARMACY,PHD,PHILIPS,PHONE,PHOTO,PHOTOGRAPHY,PHOTOS,PHYSIO,PIAGET,PICS,PICTET,PICTURES,PID,PIN,PING,PINK,PIONEER,PIZZA,PK,PL,PLACE,PLAY,PLAYSTATION,PLUMBING,PLUS,PM,PN,PNC,POHL,POKER,POLITIE,PORN,POST,PR,PRAMERICA,PRAXI,PRESS,PRIME,PRO,PROD,PRODUCTIONS,PROF,PROGRESSIVE,PROMO,PROPERTIES,PROPERTY,PROTECTION,PRU,PRUDENTIAL,PS,PT,PUB,PW,PWC,PY,QA,QPON,QUEBEC,QUEST,QVC,RACING,RADIO,RAID,RE,READ,REALESTATE,REALTOR,REALTY,RECIPES,RED,REDSTONE,REDUMBRELLA,REHAB,REISE,REISEN,REIT,RELIANCE,REN,RENT,RENTALS,REPAIR,REPORT,REPUBLICAN,REST,RESTAURANT,REVIEW,REVIEWS,REXROTH,RICH,RICHARDLI,RICOH,RIGHTATHOME,RIL,RIO,RIP,RMIT,RO,ROCHER,ROCKS,RODEO,ROGERS,ROOM,RS,RSVP,RU,RUGBY,RUHR,RUN,RW,RWE,RYUKYU,SA,SAARLAND,SAFE,SAFETY,SAKURA,SALE,SALON,SAMSCLUB,SAMSUNG,SANDVIK,SANDVIKCOROMANT,SANOFI,SAP,SAPO,SARL,SAS,SAVE,SAXO,SB,SBI,SBS,SC,SCA,SCB,SCHAEFFLER,SCHMIDT,SCHOLARSHIPS,SCHOOL,SCHULE,SCHWARZ,SCIENCE,SCJOHNSON,SCOR,SCOT,SD,SE,SEARCH,SEAT,SECURE,SECURITY,SEEK,SELECT,SENER,SERVICES,SES,SEVEN,SEW,SEX,SEXY,SFR,SG,SH,SHANGRILA,SHARP,SHAW,SHELL,SHIA,SHIKSHA,SHOES,SHOP,SHOPPING,SHOUJI,SHOW,SHOWTIME,SHRIRAM,SI,SILK,SINA,SINGLES,SITE,SJ,SK,SKI,SKIN,SKY,SKYPE,SL,SLING,SM,SMART,SMILE,SN,SNCF,SO,SOCCER,SOCIAL,SOFTBANK,SOFTWARE,SOHU,SOLAR,SOLUTIONS,SONG,SONY,SOY,SPACE,SPIEGEL,SPOT,SPREADBETTING,SR,SRL,SRT,ST,STADA,STAPLES,STAR,STARHUB,STATEBANK,STATEFARM,STATOIL,STC,STCGROUP,STOCKHOLM,STORAGE,STORE,STREAM,STUDIO,STUDY,STYLE,SU,SUCKS,SUPPLIES,SUPPLY,SUPPORT,SURF,SURGERY,SUZUKI,SV,SWATCH,SWIFTCOVER,SWISS,SX,SY,SYDNEY,SYMANTEC,SYSTEMS,SZ,TAB,TAIPEI,TALK,TAOBAO,TARGET,TATAMOTORS,TATAR,TATTOO,TAX,TAXI,TC,TCI,TD,TDK,TEAM,TECH,TECHNOLOGY,TEL,TELECITY,TELEFONICA,TEMASEK,TENNIS,TEVA,TF,TG,TH,THD,THEATER,THEATRE,TIAA,TICKETS,TIENDA,TIFFANY,TIPS,TIRES,TIROL,TJ,TJMAXX,TJX,TK,TKMAXX,TL,TM,TMALL,TN,TO,TODAY,TOKYO,TOOLS,TOP,TORAY,TOSHIBA,TOTAL,TOURS,TOWN,TOYOTA,TOYS,TR,TRADE,TRADING,TRAINING,TRAVEL,TRAVELCHANNEL,TRAVELERS,TRAVELERSINSURANCE,TRUST,TRV,TT,TUBE,TUI,TUNES,TUSHU,TV,TVS,TW,TZ,UA,UBANK,UBS,UCONNECT,UG,UK,UNICOM,UNIVERSITY,UNO,UOL,UPS,US,UY,UZ,VA,VACATIONS,VANA,VANGUARD,VC,VE,VEGAS,VENTURES,VERISIGN,VERSICHERUNG,VET,VG,VI,VIAJES,VIDEO,VIG,VIKING,VILLAS,VIN,VIP,VIRGIN,VISA,VISION,VISTA,VISTAPRINT,VIVA,VIVO,VLAANDEREN,VN,VODKA,VOLKSWAGEN,VOLVO,VOTE,VOTING,VOTO,VOYAGE,VU,VUELOS,WALES,WALMART,WALTER,WANG,WANGGOU,WARMAN,WATCH,WATCHES,WEATHER,WEATHERCHANNEL,WEBCAM,WEBER,WEBSITE,WED,WEDDING,WEIBO,WEIR,WF,WHOSWHO,WIEN,WIKI,WILLIAMHILL,WIN,WINDOWS,WINE,WINNERS,WME,WOLTERSKLUWER,WOODSIDE,WORK,WORKS,WORLD,WOW,WS,WTC,WTF,XBOX,XEROX,XFINITY,XIHUAN,XIN,\u0915\u0949\u092e,\u30bb\u30fc\u30eb,\u4f5b\u5c71," +
            "\u0cad\u0cbe\u0cb0\u0ca4,\u6148\u5584,\u96c6\u56e2,\u5728\u7ebf,\ud55c\uad6d,\u0b2d\u0b3e\u0b30\u0b24,\u5927\u4f17\u6c7d\u8f66,\u70b9\u770b,\u0e04\u0e2d\u0e21,\u09ad\u09be\u09f0\u09a4,\u09ad\u09be\u09b0\u09a4,\u516b\u5366,\u0645\u0648\u0642\u0639,\u09ac\u09be\u0982\u09b2\u09be,\u516c\u76ca,\u516c\u53f8,\u9999\u683c\u91cc\u62c9,\u7f51\u7ad9,\u79fb\u52a8,\u6211\u7231\u4f60,\u043c\u043e\u0441\u043a\u0432\u0430,\u049b\u0430\u0437,\u043a\u0430\u0442\u043e\u043b\u0438\u043a,\u043e\u043d\u043b\u0430\u0439\u043d,\u0441\u0430\u0439\u0442,\u8054\u901a,\u0441\u0440\u0431,\u0431\u0433,\u0431\u0435\u043b,\u05e7\u05d5\u05dd,\u65f6\u5c1a,\u5fae\u535a,\u6de1\u9a6c\u9521,\u30d5\u30a1\u30c3\u30b7\u30e7\u30f3,\u043e\u0440\u0433,\u0928\u0947\u091f,\u30b9\u30c8\u30a2,\uc0bc\uc131,\u0b9a\u0bbf\u0b99\u0bcd\u0b95\u0baa\u0bcd\u0baa\u0bc2\u0bb0\u0bcd,\u5546\u6807,\u5546\u5e97,\u5546\u57ce,\u0434\u0435\u0442\u0438,\u043c\u043a\u0434,\u0435\u044e,\u30dd\u30a4\u30f3\u30c8,\u65b0\u95fb,\u5de5\u884c,\u5bb6\u96fb,\u0643\u0648\u0645,\u4e2d\u6587\u7f51,\u4e2d\u4fe1,\u4e2d\u56fd,\u4e2d\u570b,\u5a31\u4e50,\u8c37\u6b4c,\u0c2d\u0c3e\u0c30\u0c24\u0c4d,\u0dbd\u0d82\u0d9a\u0dcf,\u96fb\u8a0a\u76c8\u79d1,\u8d2d\u7269,\u30af\u30e9\u30a6\u30c9,\u0aad\u0abe\u0ab0\u0aa4,\u901a\u8ca9,\u092d\u093e\u0930\u0924\u092e\u094d,\u092d\u093e\u0930\u0924,\u092d\u093e\u0930\u094b\u0924," +
            "\u7f51\u5e97,\u0938\u0902\u0917\u0920\u0928,\u9910\u5385,\u7f51\u7edc,\u043a\u043e\u043c,\u0443\u043a\u0440,\u9999\u6e2f,\u8bfa\u57fa\u4e9a,\u98df\u54c1,\u98de\u5229\u6d66,\u53f0\u6e7e,\u53f0\u7063,\u624b\u8868,\u624b\u673a,\u043c\u043e\u043d,\u0627\u0644\u062c\u0632\u0627\u0626\u0631,\u0639\u0645\u0627\u0646,\u0627\u0631\u0627\u0645\u0643\u0648,\u0627\u06cc\u0631\u0627\u0646,\u0627\u0644\u0639\u0644\u064a\u0627\u0646,\u0627\u062a\u0635\u0627\u0644\u0627\u062a,\u0627\u0645\u0627\u0631\u0627\u062a,\u0628\u0627\u0632\u0627\u0631,\u067e\u0627\u06a9\u0633\u062a\u0627\u0646,\u0627\u0644\u0627\u0631\u062f\u0646,\u0645\u0648\u0628\u0627\u064a\u0644\u064a,\u0628\u0627\u0631\u062a,\u0628\u06be\u0627\u0631\u062a,\u0627\u0644\u0645\u063a\u0631\u0628,\u0627\u0628\u0648\u0638\u0628\u064a,\u0627\u0644\u0633\u0639\u0648\u062f\u064a\u0629,\u0680\u0627\u0631\u062a,\u0643\u0627\u062b\u0648\u0644\u064a\u0643,\u0633\u0648\u062f\u0627\u0646,\u0647\u0645\u0631\u0627\u0647,\u0639\u0631\u0627\u0642,\u0645\u0644\u064a\u0633\u064a\u0627,\u6fb3\u9580,\ub2f7\ucef4,\u653f\u5e9c,\u0634\u0628\u0643\u0629,\u0628\u064a\u062a\u0643,\u0639\u0631\u0628,\u10d2\u10d4,\u673a\u6784,\u7ec4\u7ec7\u673a\u6784,\u5065\u5eb7,\u0e44\u0e17\u0e22,\u0633\u0648\u0631\u064a\u0629,\u0440\u0443\u0441,\u0440\u0444,\u73e0\u5b9d,\u062a\u0648\u0646\u0633,\u5927\u62ff,\u307f\u3093\u306a,\u30b0\u30fc\u30b0\u30eb,\u03b5\u03bb,\u4e16\u754c,\u66f8\u7c4d,\u0d2d\u0d3e\u0d30\u0d24\u0d02,\u0a2d\u0a3e\u0a30\u0a24,\u7f51\u5740,\ub2f7\ub137,\u30b3\u30e0,\u5929\u4e3b\u6559,\u6e38\u620f,verm\u00f6gensberater,verm\u00f6gensberatung,\u4f01\u4e1a,\u4fe1\u606f,\u5609\u91cc\u5927\u9152\u5e97,\u5609\u91cc,\u0645\u0635\u0631,\u0642\u0637\u0631,\u5e7f\u4e1c,\u0b87\u0bb2\u0b99\u0bcd\u0b95\u0bc8,\u0b87\u0ba8\u0bcd\u0ba4\u0bbf\u0baf\u0bbe,\u0570\u0561\u0575,\u65b0\u52a0\u5761,\u0641\u0644\u0633\u0637\u064a\u0646,\u653f\u52a1,XPERIA,XXX,XYZ,YACHTS,YAHOO,YAMAXUN,YANDEX,YE,YODOBASHI,YOGA,YOKOHAMA,YOU,YOUTUBE,YT,YUN,ZA,ZAPPOS,ZARA,ZERO,ZIP,ZIPPO,ZM,ZONE,ZUERICH,ZW,";

    /**
     * True for null and for strings that are empty after trimming, so "   " counts as empty. The
     * sign-up checks rely on this to treat whitespace-only fields as missing.
     */
    public static boolean isEmpty(String value) {
        if (value == null) {
            return true;
        }
        return TextUtils.isEmpty(value.trim());
    }

    /**
     * Null-tolerant equality: two nulls are equal, and null never equals a non-null string.
     */
    public static boolean isEqual(String value1, String value2) {
        return TextUtils.equals(value1, value2);
    }

    /**
     * Returns a new random UUID in its standard 36-character hyphenated text form, so repeated
     * calls give different keys.
     */
    public static String generateKey() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns without doing anything when context is null. Otherwise it asks the input method
     * service to hide the soft keyboard attached to the window of the given view.
     */
    public static void hideKeyboard(Context context, View editText) {
        if (context == null)
            return;

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Reports whether any whitespace character appears anywhere in the text; find() succeeds on
     * the first match.
     */
    public static boolean isContainWhiteSpace(String enteredText) {
        Pattern pattern = Pattern.compile("\\s");
        Matcher matcher = pattern.matcher(enteredText);
        return matcher.find();
    }

    /**
     * The pattern is anchored at both ends and uses '+', so the whole text must consist of dots,
     * hyphens, underscores, '@' and ASCII letters and digits. An empty string gives false, and a
     * null argument also returns false.
     */
    public static  boolean isWhiteListedChar(String enteredText) {
        if (enteredText == null) {
            return false;
        }

        Pattern pattern = Pattern.compile("^[.\\-_@A-Za-z0-9]+$");
        Matcher matcher = pattern.matcher(enteredText);
        return (matcher.find());
    }

    /**
     * Tests only the first character against ASCII letters and digits, so "_abc" gives false. A
     * null or empty string throws inside substring; the catch logs it and returns false.
     */
    public static  boolean isFirstCharWhiteListed(String enteredText) {
        try {
            Pattern pattern = Pattern.compile("^[A-Za-z0-9]");
            Matcher matcher = pattern.matcher(enteredText.substring(0,1));
            return (matcher.find());
        } catch (NullPointerException | StringIndexOutOfBoundsException e) {
            LogUtils.println("isFirstCharWhiteListed -> empty string - " + enteredText);
            return false;
        }
    }

    /**
     * Uses Character.isLetter, which accepts any Unicode letter and not only ASCII, so "éabc"
     * passes here. An empty string returns false.
     */
    public static boolean isFirstCharDigitOrLetter(String enteredText) {
        if (enteredText.isEmpty()) {
            return false;
        }
        return (Character.isLetter(enteredText.charAt(0)) ||
                Character.isDigit(enteredText.charAt(0)));
    }

    /**
     * Minimum password length counted after trimming; isValidPassword compares against it.
     */
    public static final int MIN_PASSWORD_LEN = 6;

    /**
     * Runs the checks in a fixed order and returns the first nonzero string resource id, so only
     * one error is reported at a time. The username check runs before the empty-field check. An
     * empty username therefore yields error_first_char_wrong, not error_all_fields_reqd.
     */
    public static int checkSignUpData(String userName, String pwd, String email, String confirmPwd) {

        int stringId = checkSignUpUsername(userName);
        if (stringId != 0) {
            return stringId;
        }

        stringId = checkSignUpDataEmpty(userName, pwd, email, confirmPwd);
        if (stringId != 0) {
            return stringId;
        }

        stringId = checkSignUpPassword(pwd, confirmPwd);
        if (stringId != 0) {
            return stringId;
        }

        stringId = checkSignUpEmail(email);
        if (stringId != 0) {
            return stringId;
        }

        return 0;  // succeeded

    }

    /**
     * Returns error_all_fields_reqd if any of the four fields is null or whitespace-only, and 0
     * otherwise.
     */
    public static int checkSignUpDataEmpty(String userName, String pwd, String email, String confirmPwd) {

        String userNameField = userName;
        String pwdField = pwd;
        String emailField = email;
        String confirmPwdField = confirmPwd;

        if (isEmpty(userNameField) || isEmpty(emailField) || isEmpty(pwdField) || isEmpty(confirmPwdField)) {
            return  R.string.error_all_fields_reqd;
        }

        return 0;
    }

    /**
     * Two stages give two different messages. A bad first character gives error_first_char_wrong.
     * "éabc" passes the first stage but fails the ASCII-only pattern in isValidUsername, giving
     * error_unwanted_character.
     */
    public static int checkSignUpUsername(String userName) {

        if (!isFirstCharDigitOrLetter(userName)) {
            return R.string.error_first_char_wrong;
        }

        if (!isValidUsername(userName)) {
            return R.string.error_unwanted_character;
        }

        return 0;  // succeeded
    }

    /**
     * Pattern.matches must match the whole string. The first character has to be an ASCII letter
     * or digit, and the rest may be word characters (letters, digits, underscore), dots, '@' or
     * hyphens. "a.b@c-d" matches; "a b" does not.
     */
    public static boolean isValidUsername(String userName) {
        return Pattern.matches("[a-zA-Z0-9][\\w.@-]*", userName);
    }

    /**
     * The length check comes first, so a short password reports error_password_length even when
     * the confirmation differs. The equality test compares the untrimmed strings, so "secret1 "
     * and "secret1" do not match.
     */
    public static int checkSignUpPassword(String password, String confirmPassword) {

        if (!isValidPassword(password)) {
            return R.string.error_password_length;
        }

        if (!isEqual(password, confirmPassword)) {
            return R.string.error_password_not_match;
        }

        return 0;  // succeeded
    }


    /**
     * Delegates entirely to isEmailValid and maps a failure to error_invalid_email.
     */
    public static int checkSignUpEmail(String email) {

        if (!isEmailValid(email)) {
            return R.string.error_invalid_email;
        }

        return 0;  // succeeded
    }

    /**
     * Length is measured after trimming: "  abc  " trims to 3 characters and fails against
     * MIN_PASSWORD_LEN of 6, while "abcdef" passes.
     */
    public static boolean isValidPassword(String password) {
        if (isEmpty(password)) {
            return false;
        }
        return password.trim().length() >= MIN_PASSWORD_LEN ? true : false;
    }

    /**
     * Regex-based email check: a dot-separated local part of letters, digits and _+&*- before '@',
     * one or more hyphen/alphanumeric labels each ending in a dot, and a final 2 to 7 ASCII
     * letters. Null returns false before matching.
     */
    public static boolean isEmailValidddd(String email) {
        Pattern p = Pattern.compile("^[a-zA-Z0-9_+&*-]+(?:\\." +
                "[a-zA-Z0-9_+&*-]+)*@" +
                "(?:[a-zA-Z0-9-]+\\.)+[a-z" +
                "A-Z]{2,7}$");

        if (email == null)
            return false;
        p.matcher(email).matches();
        return p.matcher(email).matches();
    }

    /**
     * Replaces the title and home display with the custom layout view_custom_actionbar. The custom
     * view's parent is cast to Toolbar, so the action bar must be Toolbar-backed. Zeroing that
     * toolbar's content insets and padding lets the custom view span its full width.
     */
    public static void setActionbarSettings(ActionBar actionBar) {
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.view_custom_actionbar);
        Toolbar parent =(Toolbar) actionBar.getCustomView().getParent();
        parent.setContentInsetsAbsolute(0, 0);
        parent.setPadding(0, 0, 0, 0);
    }

    /**
     * Derives the video height from the current default display width. When activity is null the
     * result is -2, which no width computation produces because screen widths are not negative.
     */
    public static int getTendVideoHeight(Activity activity) {
        /* Video height for a 1200x720 aspect ratio at the screen width */
        int videoHeight=0;
        if(activity!=null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            // Integer arithmetic, truncated toward zero: a screen 1080 pixels wide gives 720 *
            // 1080 / 1200 = 648.
            videoHeight =  (720 * screenWidth ) / 1200;

        }
        else{
            videoHeight = -2;

        }

        return videoHeight;
    }

    /**
     * Shows a ProgressDialogFragment under the tag "loginFrag". Any existing fragment with that
     * tag is removed in the same transaction, so at most one progress dialog is present.
     * hideProgress finds the dialog through that same tag, so both methods must keep using it.
     */
    public static void showProgress(FragmentManager fragmentManager) {

        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("loginFrag");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        ProgressDialogFragment newFragment = new ProgressDialogFragment();
        newFragment.show(ft, "loginFrag");

    }

    /**
     * Looks up the dialog added by showProgress through the shared "loginFrag" tag and does
     * nothing if none is present. The cast assumes the fragment under that tag is a
     * DialogFragment. An IllegalStateException from dismiss is printed and not rethrown, so
     * callers are not interrupted.
     */
    public static void hideProgress(FragmentManager fragmentManager) {

        DialogFragment progressFragment = (DialogFragment) fragmentManager.findFragmentByTag("loginFrag");
        if (progressFragment != null) {
            try {
                progressFragment.dismiss();
            } catch (IllegalStateException e ) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Each call loads a new Typeface from the app's font assets; nothing is cached here. A
     * fontType matching none of the listed values, including null, returns null, so callers must
     * handle a null typeface.
     */
    public static Typeface getTendTypeface(Context context, TendFontType fontType) {

        if (fontType == TendFontType.NOVO_BOLD) {
            return Typeface.createFromAsset(context.getAssets(),
                    "fonts/novocento/Synthview - Novecento sans wide Bold.otf");

        } else if (fontType == TendFontType.NOVO_BOOK) {
            return Typeface.createFromAsset(context.getAssets(),
                    "fonts/novocento/Synthview - Novecento sans wide Book.otf");

        } else if (fontType == TendFontType.NOBEL_LIGHT) {
            return Typeface.createFromAsset(context.getAssets(),
                    "fonts/nobel-light/Font Bureau - Nobel-Light.ttf");

        } else if (fontType == TendFontType.GOTHAM_ROUNDED_LIGHT) {
            return Typeface.createFromAsset(context.getAssets(),
                    "fonts/gotham-rounded-light/gotham-rounded-light.otf");

        } else if (fontType == TendFontType.MONTSERRAT_SEMI_BOLD) {
            return Typeface.createFromAsset(context.getAssets(),
                    "fonts/montserrat/Montserrat-SemiBold.ttf");

        } else if (fontType == TendFontType.MONTSERRAT_REGULAR) {
            return Typeface.createFromAsset(context.getAssets(),
                    "fonts/montserrat/Montserrat-Regular.ttf");

        } else if (fontType == TendFontType.MONTSERRAT_LIGHT) {
            return Typeface.createFromAsset(context.getAssets(),
                    "fonts/montserrat/Montserrat-Light.ttf");
        }

        return null;
    }

    /**
     * Starts RegistrationIntentService to register for push messaging. It does nothing when
     * context is null, and it skips registration entirely when the stored login host equals one
     * fixed host name. Any exception from startService is printed and swallowed, so registration
     * failure does not reach the caller.
     */
    public static void registerGoogleCloudMessaging(Context context) {
        if (context == null) {
            return;
        }

        String hostName = SharedPrefsHelper.getLoginHost(context);

        if (hostName.equals("mobileserver.cn.example")) {

            return;
        }

        // Register GCM
        Intent gcmIntent = new Intent(context, RegistrationIntentService.class);

        try {
            context.startService(gcmIntent);
        } catch (Exception e) {
            e.printStackTrace();


        }
    }

    /**
     * Shows an OverlayHelpDialogFragment built from the string id and optional bundle under the
     * tag "dialog". Any earlier fragment with that tag is removed first, so only one such dialog
     * exists at a time. The transaction is added to the back stack.
     */
    public static void showDialog(FragmentManager fragmentManager, int stringId, Bundle bundle) {

        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        OverlayHelpDialogFragment newFragment = OverlayHelpDialogFragment.newInstance(stringId, bundle);
        newFragment.show(ft, "dialog");

    }
    /**
     * Convenience overload that passes a null bundle to the three-argument showDialog.
     */
    public static void showDialog(FragmentManager fragmentManager, int stringId) {

        showDialog(fragmentManager, stringId, null);
    }

    /**
     * Two paging directions, each carrying a signed step of +1 or -1 that getValue returns.
     */
    public enum cameraViewPagerEnum {
        NEXT_PAGE(+1),
        PREV_PAGE(-1);

        private final int value;

        private cameraViewPagerEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Walks device, hardware and model, returning false at the first null. This guarantees that
     * the String overload, which calls model.equals, never sees a null model.
     */
    public static boolean isMinionSpeakCapable(Device minionDevice) {
        if (minionDevice == null) {
            return false;
        }
        DeviceHardware hardware = minionDevice.getHardware();
        if (hardware == null) {
            return false;
        }
        String model = hardware.getModel();
        if (model == null) {
            return false;
        }
        return isMinionSpeakCapable(model);
    }

    /**
     * True only for the exact, case-sensitive model names "StuartCam", "MinionCam" and "FlexiCam".
     * The model must not be null, because equals is called on it.
     */
    public static boolean isMinionSpeakCapable(String model) {
        return model.equals("StuartCam") ||
                model.equals("MinionCam") ||
                model.equals("FlexiCam");
    }

    /**
     * This and the following model tests call equals on the constant, so a null model returns
     * false instead of throwing. Matching is exact and case-sensitive.
     */
    public static boolean isStuartCamModel(String model) {
        return "StuartCam".equals(model);
    }

    public static boolean isMinionCamModel(String model) {
        return "MinionCam".equals(model);
    }

    public static boolean isFlexiCamModel(String model) {
        return "FlexiCam".equals(model);
    }

    public static boolean isLynxIndoorModel(String model) {
        return "LynxIndoor".equals(model);
    }

    public static boolean isLynxIndoor2Model(String model) {
        return "LynxIndoor2".equals(model);
    }

    public static boolean isLynxProModel(String model) {
        return "LynxPro".equals(model);
    }

    public static boolean isLynxSolarModel(String model) {
        return "LynxSolar".equals(model);
    }

    /**
     * A null device or a null status both count as not online.
     */
    public static boolean isDeviceOnline(Device device) {
        if (device == null) {
            return false;
        }
        DeviceStatus status = device.getStatus();
        if (status == null) {
            return false;
        }
        return status.isOnline();
    }

    /**
     * True only when the power sleep mode is LOW_POWER_DEEP_SLEEP. A null device, status or power
     * object returns false.
     */
    public static boolean isDeviceSleeping(Device device) {
        if (device == null) {
            return false;
        }
        DeviceStatus status = device.getStatus();
        if (status == null) {
            return false;
        }
        DevicePower power = status.getPower();
        if (power == null) {
            return false;
        }
        return (power.getSleepMode() == DevicePower.SleepMode.LOW_POWER_DEEP_SLEEP);
    }

    /**
     * Same null handling as isDeviceSleeping, but tests for FULL_POWER_BOOT, so a device in that
     * mode is treated as waking up.
     */
    public static boolean isDeviceWakingUp(Device device) {
        if (device == null) {
            return false;
        }
        DeviceStatus status = device.getStatus();
        if (status == null) {
            return false;
        }
        DevicePower power = status.getPower();
        if (power == null) {
            return false;
        }
        return (power.getSleepMode() == DevicePower.SleepMode.FULL_POWER_BOOT);
    }

    /**
     * The explicit null check matters. Without it, isDeviceOnline(null) returns false, its
     * negation is true, and a null device would be reported as offline; with it, null gives false.
     * A non-null device that is offline, deep-sleeping or booting gives true.
     */
    public static boolean isDeviceOfflineOrSleeping(Device device) {
        if (device == null) {
            return false;
        }
        return (!isDeviceOnline(device) || isDeviceSleeping(device) || isDeviceWakingUp(device));
    }

    /**
     * A finishing activity is never alive. isDestroyed exists only from API level 17, so on older
     * versions a non-null, non-finishing activity is treated as alive without that check.
     */
    public static boolean isActivityAlive(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        if (Build.VERSION.SDK_INT < 17) {
            return true;
        }
        return !activity.isDestroyed();
    }

    /**
     * Derives the device type string id from the prefix of the Bluetooth device name.
     */
    public static int getDeviceTypeId(BluetoothDevice device) {
        // A null or blank Bluetooth name gives 0, the same value as an unrecognised name, so
        // callers test for 0 rather than for an error.
        if (device.getName() == null || device.getName().trim().isEmpty()) {
            return 0;
        }

        // Lowercasing and trimming make the prefix tests case-insensitive. For example, "
        // StuartCam-12 " becomes "stuartcam-12" and maps to device_type_minion_cam, as does any
        // "minioncam" prefix.
        String deviceName = device.getName().toLowerCase().trim();

        if (deviceName.startsWith("lynxindoor2")) {
            return R.string.device_type_lynx_indoor2;

        } else if (deviceName.startsWith("flexicam")) {
            return R.string.device_type_flexi_cam;

        } else if (deviceName.startsWith("minioncam") ||
                deviceName.startsWith("stuartcam")) {
            return R.string.device_type_minion_cam;

        }

        return 0;

    }

    /**
     * Short-circuit evaluation keeps each later step from running on a null. The device must be
     * non-null, owned by the user and have an id. The services manager must then return a full
     * service status for that id, and that status must carry a non-null face-detection status.
     */
    public static boolean isDeviceFdFrCapable(Device device) {
        return device != null && device.isMyDevice() && device.getDeviceId() != null &&
                ServicesManager.getInstance().getServiceStatusFull(device.getDeviceId()) != null &&
                ServicesManager.getInstance().getServiceStatusFull(device.getDeviceId()).getFdfrServiceStatus() != null;
    }




    /**
     * Checks if an email address is valid.
     */
    public static boolean isEmailValid(String email)
    {
        // Check for various black listed or unwanted character

		for(CharacterIterator it = new StringCharacterIterator(email); it.current() != CharacterIterator.DONE; it.next() ){
            if (BLACKLIST_CHARACTERS.indexOf( it.current() ) > -1) return false;
		}

        // Check email components for validity
        String emailComponents[] = email.split("@");
        // If email isn't splitable (unwanted characters should prevent this) then email isn't properly formatted
        if (emailComponents.length != 2) return false;
        // Check domain validity
        if (!IsValidDomain(emailComponents[1])) return false;
        // Check local part (everything before the @) validity
        if (!IsValidLocalPart(emailComponents[0])) return false;

        // Email has passed all checks and is probably valid!
        return true;
    }

    /**
     * Rejects a local part that starts or ends with a dot or contains two dots in a row. It also
     * rejects "postmaster" in any letter case, and any length outside 1 to 64 characters. The
     * non-short-circuit '|' still evaluates both length tests, but the outcome is the same.
     */
    private static boolean IsValidLocalPart(String localPart)
    {
        if (localPart.startsWith(".")) { return false; }
        if (localPart.contains("..")) { return false; }
        if (localPart.endsWith(".")) { return false; }
        if (localPart.toLowerCase().equals("postmaster")) { return false; }
        if ((localPart.length() > 64) | (localPart.length() < 1)) { return false; }

        return true;
    }

    /**
     * Validates the part after '@' in four stages: per-label length and characters, a minimum
     * length for the label before the top-level domain, membership of the top-level domain in
     * TLD_LIST, and a 253-character overall limit.
     */
    private static boolean IsValidDomain(String domain)
    {
        // Splitting on a literal dot makes an empty label wherever there is a leading dot or two
        // dots in a row. ".com" gives "" and "com", and "a..com" gives "a", "" and "com"; the
        // length check then rejects both.
        String domainParts[] = domain.split("\\.");
        // At least a name and a top-level domain
        if (domainParts.length < 2) { return false; }

        // Each part is 1 to 63 characters long
        for (int i=0;i<domainParts.length;++i)
        {
            int partLengthUs = domainParts[i].length();
            if ((partLengthUs < 1) | (partLengthUs > 63)) { return false; }

            // The loop steps by code point rather than by char, so a supplementary character takes
            // two chars but is tested once. A code point is allowed if it is an ASCII digit
            // (48–57), an uppercase ASCII letter (65–90), a lowercase ASCII letter (97–122), a
            // hyphen (45), or any value of 128 or more. An underscore (95) fails, so
            // "ex_ample.com" is rejected.
            for (int j = 0; j < partLengthUs; j += Character.charCount( domainParts[i].codePointAt(j) ) ) {
        // Only ASCII letters, digits, '-' or non-ASCII characters are allowed
                if
                (
                (domainParts[i].codePointAt(j) < 48 || domainParts[i].codePointAt(j) > 57)
                &&
                (domainParts[i].codePointAt(j) < 65 || domainParts[i].codePointAt(j) > 90)
                &&
                (domainParts[i].codePointAt(j) < 97 || domainParts[i].codePointAt(j) > 122)
                &&
                (domainParts[i].codePointAt(j) != 45) && (domainParts[i].codePointAt(j) < 128)
                )
                { return false; }
            }

            // A label may contain hyphens but not begin or end with one: "-shop.com" and
            // "shop-.com" fail, while "my-shop.com" passes.
            if (domainParts[i].startsWith("-") || domainParts[i].endsWith("-")) { return false; }
        }

        // The label just before the top-level domain must be at least two characters long. "a.com"
        // fails here, while "ab.com" and "mail.ab.com" continue.
        if ( domainParts[domainParts.length-2].length() < 2 ) { return false; }

        // The top-level domain must be a known one
        if ( !TLD_LIST.contains("," + domainParts[domainParts.length-1].toUpperCase() + ",") &&
                !TLD_LIST.contains("," + domainParts[domainParts.length-1].toLowerCase() + ",") ) {
            return false;
        }

        // The whole domain is at most 253 characters long
        return !(domain.length() > 253);
    }

    /**
     * This method checks if the given password contains any four-character substring of the username.
     *
     * @param username  Username against which password needs to be checked.
     * @param password  Password to check with username.
     * @return {@code true} if password contains part of username else {@code false}.
     */
    public static boolean isPartialUsernameInPassword(String username, String password) {

        for (int ch = 0; ch < (username.length() - 3); ch++) {
            if (password.contains(username.substring(ch, ch + 4))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The parameter order is password then username, the reverse of isPartialUsernameInPassword.
     * Apart from the exact-match shortcut it applies the same four-character window test.
     */
    public static boolean isAlike(String password, String username) {
        // An exact match is decided before any window is checked, with the result the windows would give.
        if (password.equals(username)) {
            return username.length() > 3;
        }
        // With username "robert", the three windows "robe", "ober" and "bert" are each searched
        // for in the password. Any hit returns true.
        for (int ch = 0; ch < (username.length() - 3); ch++) {
            if (password.indexOf(username.substring(ch, ch + 4)) > -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method checks if the given password is strong enough or not.
     *
     * 8 to 100 characters required.
     * 1 or more latin or Cyrillic uppercase letters and 1 or more latin or Cyrillic lowercase letters,
     * or 1 or more high Unicode characters.
     * 1 or more digits or special characters.
     *
     *
     * @param pswdOrig Password sting.
     */
    private static boolean isPasswordWithUnicodeStrongEnough(String pswdOrig) {
        // Length is counted in UTF-16 chars, so a character outside the Basic Multilingual Plane
        // counts as two toward the 8 to 100 range.
        if (pswdOrig.length() < 8 || pswdOrig.length() > 100) {
            return false;
        }

        boolean hasUppercase = false;
        boolean hasLowercase = false;
        boolean hasSpecial = false;
        boolean hasUnicode = false; // Any character >= 0x590 satisfies

        // Each char is tested against every class, and the |= flags record whether any char so far
        // matched. The order of characters therefore does not affect the result.
        for (Character ch: pswdOrig.toCharArray()) {
            hasUppercase |= Utils.isLatinUpperCase(ch) || Utils.isCyrillicUpperCase(ch);
            hasLowercase |= Utils.isLatinLowerCase(ch) || Utils.isCyrillicLowerCase(ch);
            hasSpecial |= Utils.isAsciiDigit(ch) || Utils.isAsciiSpecial(ch);
            hasUnicode |= Utils.isHighUnicode(ch);
        }
        // "Passw0rd" has an uppercase letter, lowercase letters and a digit, so it passes.
        // "password1" has no uppercase and no char at or above 0x590, so it fails. One such high
        // char plus one digit or ASCII symbol is enough without any case mix.
        return ((hasUppercase && hasLowercase) || hasUnicode) && hasSpecial;
    }

    /**
     * The username-overlap check runs first, so a password containing any four-character run of
     * the username is rejected whatever its character classes.
     */
    public static boolean isPasswordStrongEnough(String username, String password) {
        return
                (!Utils.isPartialUsernameInPassword(username, password)) && isPasswordWithUnicodeStrongEnough(password);
    }

    /**
     * Latin-1 uppercase covers 0xC0–0xD6 and 0xD8–0xDE, skipping 0xD7. In Latin Extended-A, upper
     * and lower case alternate, and the parity that marks uppercase flips at 0x138, 0x14A and
     * 0x179. For example 0x100 is even and counts as uppercase, 0x139 is odd and counts as
     * uppercase, and 0x14A is even and counts as uppercase.
     */
    private static boolean isLatinUpperCase(char ch) {
        return isAsciiUpperCase(ch) || ch >= 0xC0 && ch <= 0xD6 || ch >= 0xD8 && ch <= 0xDE ||
                ch >= 0x100 && ch <= 0x137 && ch % 2 == 0 ||
                ch >= 0x138 && ch <= 0x148 && ch % 2 == 1 ||
                ch >= 0x14A && ch <= 0x178 && ch % 2 == 0 ||
                ch >= 0x179 && ch <= 0x17E && ch % 2 == 1;
    }

    /**
     * Covers the contiguous block 0x400–0x42F, which includes the uppercase basic Cyrillic letters
     * and the uppercase extended letters that precede them.
     */
    private static boolean isCyrillicUpperCase(char ch) {
        return ch >= 0x400 && ch <= 0x42F; // A..Я
    }

    /**
     * Mirrors isLatinUpperCase with the opposite parity in each Extended-A range. It adds the
     * Latin-1 lowercase ranges 0xDF–0xF6 and 0xF8–0xFF, skipping 0xF7, plus the single code point
     * 0x17F. For example 0x101 is odd and counts as lowercase, and 0x138 is even and counts as
     * lowercase.
     */
    private static boolean isLatinLowerCase(char ch) {
        return isAsciiLowerCase(ch) || ch >= 0xDF && ch <= 0xF6 || ch >= 0xF8 && ch <= 0xFF ||
                ch >= 0x100 && ch <= 0x137 && ch % 2 == 1 ||
                ch >= 0x138 && ch <= 0x148 && ch % 2 == 0 ||
                ch >= 0x14A && ch <= 0x178 && ch % 2 == 1 ||
                ch >= 0x179 && ch <= 0x17E && ch % 2 == 0 ||
                ch == 0x17F;
    }

    /**
     * Covers 0x430–0x45F, the lowercase counterpart of the block in isCyrillicUpperCase.
     */
    private static boolean isCyrillicLowerCase(char ch) {
        return ch >= 0x430 && ch <= 0x45F; // a..я
    }

    private static boolean isAsciiUpperCase(char ch) {
        return ch >= 'A' && ch <= 'Z';
    }

    private static boolean isAsciiLowerCase(char ch) {
        return ch >= 'a' && ch <= 'z';
    }

    /**
     * ASCII digits only; digits from other scripts do not count toward hasSpecial.
     */
    private static boolean isAsciiDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }

    /**
     * Counts as special: space through '/', ':' through '@', '[', ']' through '_', and '{' through
     * '~'. A space in the password therefore also satisfies the digit-or-special rule.
     */
    private static boolean isAsciiSpecial(char ch) {
        return (ch >= 0x20 && ch <= 0x2F) || (ch >= 0x3A && ch <= 0x40)
                || (ch == 0x5B) || (ch >= 0x5D && ch <= 0x5F)
                || (ch >= 0x7B && ch <= 0x7E);
    }

    /**
     * Any UTF-16 code unit at or above 0x590 qualifies. This includes surrogate halves, so any
     * character outside the Basic Multilingual Plane also sets hasUnicode.
     */
    private static boolean isHighUnicode(char ch) {
        return ch >= 0x590;
    }
}
