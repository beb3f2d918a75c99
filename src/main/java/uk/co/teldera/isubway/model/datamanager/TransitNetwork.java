/*
 * Loads one transit network from binary data files under a per-network data path, then answers
 * queries about its lines, stations, routes, points of interest, time zones and directions. The
 * constructor runs the loaders in a fixed order because later loaders read what earlier ones
 * filled: routes check line indexes, links read node stations and station positions, and string
 * indexing needs the station map. Stations map to graph nodes, each tagged with a route index.
 * Links join pairs of nodes with a weight and an optional route, and findRoute searches this graph
 * for the cheapest path. Subclasses supply openFile, which decides where each file's bytes come
 * from.
 */
package uk.co.teldera.isubway.model.datamanager;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import uk.co.teldera.isubway.model.ConfigManager;
import uk.co.teldera.isubway.model.PointOfInterest;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.StationSearchResult;
import uk.co.teldera.isubway.ui.map.TilePoint;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.isubway.utils.SeekableDataInputStream;

/**
 * Subclasses must implement openFile. They may override newRouteNode so that the search builds its
 * own node objects.
 */
public abstract class TransitNetwork {

    /**
     * Set by every readString call to the first short of the entry it read.
     * getStationSearchResults passes on whatever value the latest call left here.
     */
    private int stringLength;

    /**
     * Length of the lines array. It stays 0 when lines.dat is not opened or cannot be parsed.
     */
    private int lineCount;

    private int networkId = 0;

    /**
     * File names are appended to this prefix directly, with no separator added between them.
     */
    String dataPath;

    /**
     * Id of the last zone in timezones.dat that is flagged as default. It stays 0 when no zone has
     * the flag.
     */
    private int defaultTimezoneId;

    /**
     * Indexed by the id read for each point, not by file order. Any id that is missing from the
     * file leaves a null slot.
     */
    private PointOfInterest[] pointsOfInterest;

    /**
     * Keyed by station id, which loadStations widens from a short.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, StationData> stations = new HashMap<>();

    /**
     * Holds only the stations loaded with isNullLocation set. getStations, getStationIds and the
     * search results use this map instead of the full one when ConfigManager.isTubemapIndex is
     * true for this network.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, StationData> alternateStations = new HashMap<>();

    /**
     * Extra codes for each station, in file order. getStationDisplayName appends them in
     * parentheses.
     */
    private ArrayList<StationCode> stationCodes = new ArrayList<>();

    /**
     * Indexed by the line id stored in each record, so every id must fall below the count in the
     * file.
     */
    private Line[] lines = null;

    /**
     * Built on the first call to getActiveLines and never rebuilt, so later changes to a line's
     * enabled or visible flags do not show in it.
     */
    private ArrayList<Line> activeLines;

    /**
     * Indexed by route index. nodeLines and linkLines hold indexes into this array, not line ids.
     */
    private RouteLink[] routes = null;

    /**
     * Station id for each graph node, indexed by node index.
     */
    private short nodeStations[] = null;

    /**
     * Route index for each node, stored as a byte. Follow it through routes to get the line id.
     */
    private byte nodeLines[] = null;

    /**
     * Offset of each node's first entry in edgeNodes. Together with nodeEdgesCount it gives the
     * node's slice of that array.
     */
    private short nodeEdges[] = null;

    private byte nodeEdgesCount[] = null;

    /**
     * Link indexes packed node by node, so the entries for one node are contiguous.
     */
    private short edgeNodes[] = null;

    /**
     * Node index at the start end of each link. A link can be crossed in either direction unless
     * its route is one-way, and then only from start to end.
     */
    private short linkStart[] = null;

    private short linkEnd[] = null;

    /**
     * Route index for each link. A value of -1 marks a walking link that has no route.
     */
    private short linkLines[] = null;

    /**
     * Cost added when a search crosses the link, used only when the link has a route.
     */
    private short linkWeights[] = null;

    /**
     * Direction code in start-to-end orientation. getLinkDirection negates it when the link is
     * taken the other way.
     */
    private short linkDirections[] = null;

    /**
     * One entry for each route whose line index passes isLastLine. The heading holds the route
     * index, and loadLinks fills in the rest.
     */
    private ArrayList<MapPointState> routePaths;

    private ServiceTimeZone[] timeZones = null;

    /**
     * Parallel to directionNames: the code at position i names the string at position i.
     */
    private short directionCodes[] = null;

    private String directionNames[] = null;

    /**
     * All loading happens here, synchronously. openFile is therefore called before a subclass's
     * own constructor body runs, so it must not depend on fields that constructor sets.
     */
    TransitNetwork(int networkId) {
        this.networkId = networkId;
        dataPath = ConfigManager.getInstance().getDataLocation(this.networkId);
        // IOExceptions are caught inside loadData. A failed load leaves the remaining arrays null
        // instead of making the constructor throw.
        loadData();
    }

    /**
     * Compares against the highest line index. It throws NullPointerException if lines.dat was not
     * loaded.
     */
    public boolean isLastLine(int line) {
        return line == lines.length - 1;
    }

    /**
     * A value of -1 stands for no line and yields null. Any other out-of-range id throws
     * ArrayIndexOutOfBoundsException.
     */
    public Line lineAt(int lineId) {
        if (lineId != -1) {
            return lines[lineId];
        } else {
            return null;
        }
    }

    /**
     * Returns the first line that is both enabled and visible and whose code matches, ignoring
     * case. Lines that are disabled or hidden never match.
     */
    public Line findActiveLine(String code) {
        for (Line line : lines) {
            if (line.enabled && line.visible && line.code.equalsIgnoreCase(code)) {
                return line;
            }
        }
        return null;
    }

    public boolean hasActiveLine(String lineCode) {
        return (findActiveLine(lineCode) != null);
    }

    /**
     * Matches fullName, ignoring case, over every line, including disabled and hidden ones.
     */
    public Line findLineByName(String name) {

        for (Line line : lines) {
            if (line.fullName.equalsIgnoreCase(name)) {
                return line;
            }
        }
        return null;
    }

    /**
     * An exact, case-sensitive code match over every line, whatever its flags.
     */
    public Line findLineByCode(String code) {

        for (Line line : lines) {
            if (line.code.equals(code)) {
                return line;
            }
        }
        return null;
    }

    public ArrayList<Line> getActiveLines() {

        if (activeLines == null) {
            activeLines = new ArrayList<>();
            for (Line line : lines) {
                if (line.enabled && line.visible) {
                    activeLines.add(line);
                }
            }
        }

        return activeLines;

    }

    public short getNodeStationId(short node) {
        return nodeStations[node];
    }

    /**
     * Returns the node's route index widened from a byte. This is not a line id; getNodeLineId
     * follows it through routes.
     */
    public short getNodeRouteIndex(short node) {
        return nodeLines[node];
    }

    public short getNodeLineId(short node) {
        return routes[nodeLines[node]].lineId;
    }

    public int getLinkCost(short linkId) {
        return linkWeights[linkId];
    }

    /**
     * These getters return the live arrays, so a caller that writes to one changes the graph used
     * by findRoute.
     */
    public short[] getNodeStations() {
        return nodeStations;
    }

    public byte[] getNodeLines() {
        return nodeLines;
    }

    public short[] getLinkWeights() {
        return linkWeights;
    }

    public short[] getLinkStarts() {
        return linkStart;
    }

    public short[] getLinkEnds() {
        return linkEnd;
    }

    public short[] getLinkDirections() {
        return linkDirections;
    }

    /**
     * The order matters. loadRoutes calls isLastLine, which reads lines. loadLinks reads
     * nodeStations and station positions, so nodes and stations must already be loaded.
     * indexStrings needs the station map. An IOException from any loader skips all the loaders
     * after it.
     */
    private void loadData() {

        try {
            loadLines();
            loadTimeZones();
            loadRoutes();
            loadStations();
            loadNodes();
            loadLinks();
            loadDirections();
            loadPois();
            loadStationCodes();
            indexStrings();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Layout is a short count, then count pairs of a short code and a UTF name. A
     * FileNotFoundException from openFile is only logged here, which leaves both arrays null so
     * that getDirectionName returns an empty string.
     */
    private void loadDirections() throws IOException {

        InputStream inputstream = null;
        DataInputStream input;
        try {
            inputstream = openFile(dataPath + "direction.dat");

            if (inputstream == null) {
                return;
            }

            input = new DataInputStream(inputstream);

            // A read that fails partway leaves later slots at 0 and null rather than discarding
            // the entries already read.
            try {

                short n = input.readShort();
                directionCodes = new short[n];
                directionNames = new String[n];
                for (int i = 0; i < n; i++) {
                    directionCodes[i] = input.readShort();
                    directionNames[i] = input.readUTF();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (FileNotFoundException e) {
            uk.co.teldera.isubway.utils.Logger.e("DataManager", "Directions file not present");
        }
    }

    /**
     * Layout is a short count, then for each zone a UTF name, a short id and two booleans. A
     * FileNotFoundException thrown by openFile is not caught here, so it reaches loadData and
     * stops all later loaders.
     */
    private void loadTimeZones() throws IOException {

        log("loading time zones");

        InputStream inputstream = null;
        DataInputStream input;

        inputstream = openFile(dataPath + "timezones.dat");

        if (inputstream == null) {
            return;
        }

        input = new DataInputStream(inputstream);

        try {

            short n = input.readShort();
            timeZones = new ServiceTimeZone[n];

            for (int i = 0; i < n; i++) {

                String name = input.readUTF();
                short id = input.readShort();
                boolean isDice = input.readBoolean();
                boolean isDefault = input.readBoolean();

                ServiceTimeZone newTimezone = new ServiceTimeZone(name, id, isDice, isDefault);
                timeZones[i] = newTimezone;

                // If several zones carry the default flag, the last one read wins.
                if (isDefault) {
                    defaultTimezoneId = id;
                }

                log("---------------------------------");

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void log(String msg) {
        Logger.d("DataManager", msg);
    }

    /**
     * Layout for each record after the short count: id, code, name, x, y, ten booleans, zone,
     * telephone, telephone URL, an unused string, description, an address flag, then a byte count
     * followed by that many shorts. Reads must keep exactly this order, because one misaligned
     * field corrupts every record after it.
     */
    private void loadStations() throws IOException {

        log("loading stations");

        InputStream inputstream = null;
        DataInputStream input;

        inputstream = openFile(dataPath + "stations.dat");

        if (inputstream == null) {
            return;
        }

        input = new DataInputStream(inputstream);

        try {
            // read station count
            int n = input.readShort();
            log("n=" + n);

            for (int i = 0; i < n; i++) {

                short id = input.readShort();
                String code = input.readUTF();
                String name = input.readUTF();
                short x = input.readShort();
                short y = input.readShort();
                boolean selectable = input.readBoolean();
                boolean selectableTo = input.readBoolean();
                boolean isInterchange = input.readBoolean();
                boolean isHub = input.readBoolean();
                boolean atIsland = input.readBoolean();
                boolean enterExitOnly = input.readBoolean();
                boolean cross = input.readBoolean();
                boolean goldGuard = input.readBoolean();
                boolean noCircle = input.readBoolean();
                boolean noQuiet = input.readBoolean();
                short zone = input.readShort();
                String telephone = input.readUTF();
                String telephoneUrl = input.readUTF();
                // This string is read and discarded only to keep the stream aligned with the next
                // field.
                input.readUTF();
                String description = input.readUTF();
                boolean isAddressResource = input.readBoolean();

                boolean isNullLocation = false;
                if ("newyork".equals("tubemap")) {
                    isNullLocation = input.readBoolean();
                }

                // The count is a signed byte, so a station can list at most 127 entries here.
                byte cnt = input.readByte();
                short[] lines = new short[cnt];

                for (int j = 0; j < cnt; j++) {
                    lines[j] = input.readShort();
                }

                // The value ends up as the id of the last selectable station in the file.
                // getStationDisplayName falls back to it for a negative index.
                if (selectable) {
                    defaultStationId = id;
                }

                StationData station = new StationData(id, lines, code, name, x, y, zone,
                        selectableTo, isInterchange, isHub, atIsland, enterExitOnly,
                        cross, goldGuard, noCircle, noQuiet, telephone, telephoneUrl,
                        description, isAddressResource, isNullLocation);

                // A repeated id replaces the earlier station under that key.
                stations.put((int) id, station);

                if (isNullLocation) {
                    alternateStations.put((int) id, station);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Layout is a short count, then count triples of a UTF code, a short station id and a UTF
     * alternate. One station may have several codes, and file order is kept.
     */
    private void loadStationCodes() throws IOException {

        log("loading station codes");

        InputStream inputstream = null;
        DataInputStream input;

        inputstream = openFile(dataPath + "station_codes.dat");

        if (inputstream == null) {
            return;
        }

        input = new DataInputStream(inputstream);

        try {
            // read code count
            int n = input.readShort();
            log("n=" + n);

            for (int i = 0; i < n; i++) {

                String code = input.readUTF();
                short stationId = input.readShort();
                String alt = input.readUTF();

                StationCode newCode = new StationCode(code, stationId, alt);
                stationCodes.add(newCode);

            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Delegates parsing to readLines. lineCount changes only when that call returns an array.
     */
    private void loadLines() throws IOException {

        InputStream inputstream = null;

        inputstream = openFile(dataPath + "lines.dat");

        if (inputstream != null) {
            lines = readLines(inputstream);
            if (lines != null) {
                lineCount = lines.length;
            }
        }

    }

    /**
     * Static, so a lines file can be parsed without a network instance. It closes the stream it is
     * given. It returns null if the count cannot be read, and a partly filled array if a later
     * record fails with an IOException.
     */
    public static Line[] readLines(InputStream inputstream) {

        DataInputStream input = new DataInputStream(inputstream);
        Line lines[] = null;
        try {

            short n = input.readShort();
            lines = new Line[n];

            for (int i = 0; i < n; i++) {

                short id = input.readShort();
                String name = input.readUTF();
                // The OR sets the alpha byte to 0xFF, so every colour is opaque; for example,
                // 0x00FF0000 becomes 0xFFFF0000.
                int fgColour = input.readInt() | 0xFF000000;
                int bgColour = input.readInt() | 0xFF000000;
                @SuppressWarnings("unused")
                String network = input.readUTF();
                short type = input.readShort();
                boolean isOpen = input.readBoolean();
                boolean isActive = input.readBoolean();
                boolean isEditor = input.readBoolean();
                byte category = input.readByte();
                String shortCode = input.readUTF();
                String longCode = input.readUTF();

                // Stored at its own id, not at i. An id outside 0 to n-1 throws
                // ArrayIndexOutOfBoundsException, which the IOException handler below does not
                // catch.
                lines[id] = new Line(name, fgColour, bgColour, type, isOpen, isActive, isEditor,
                        category, shortCode, id, longCode);

            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return lines;

    }

    /**
     * routePaths is created before the file is opened, so getRoutePaths returns an empty list
     * rather than null when routes.dat is absent. Layout per record after the count: route index,
     * line index, one-way flag, line type, cost.
     */
    private void loadRoutes() throws IOException {

        routePaths = new ArrayList<>();

        InputStream inputstream = null;
        DataInputStream input;

        inputstream = openFile(dataPath + "routes.dat");

        if (inputstream == null) {
            return;
        }

        input = new DataInputStream(inputstream);

        try {

            short n = input.readShort();
            log("n=" + n);
            routes = new RouteLink[n];

            for (int i = 0; i < n; i++) {

                short routeIndex = input.readShort();
                short lineIndex = input.readShort();

                // isLastLine needs lines, which is why loadLines runs first. The heading
                // temporarily holds the route index so that loadLinks can match links to this
                // entry.
                if (isLastLine(lineIndex)) {
                    MapPointState mapPointState = new MapPointState();
                    mapPointState.setHeading(routeIndex);
                    routePaths.add(mapPointState);
                }

                boolean oneWay = input.readBoolean();
                short lineType = input.readShort();
                short cost = input.readShort();

                // The constructor takes cost before line type, which is the reverse of their order
                // in the file.
                routes[routeIndex] = new RouteLink(routeIndex, lineIndex, oneWay, cost, lineType);
            }

        } catch (IOException e) {
            uk.co.teldera.isubway.utils.Logger.e("DataManager", "Error loading Routes");
            e.printStackTrace();
        } finally {
            try {
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Layout per record after the short count: id, then nine UTF strings. Coordinates are stored
     * as text and parsed with Double.valueOf, and a malformed value throws NumberFormatException,
     * which none of the handlers here catch.
     */
    private void loadPois() throws IOException {

        InputStream inputstream;
        DataInputStream input;

        try {
            inputstream = openFile(dataPath + "pois.dat");

            if (inputstream == null) {
                return;
            }

            input = new DataInputStream(inputstream);

            try {

                short n = input.readShort();
                pointsOfInterest = new PointOfInterest[n];

                for (int i = 0; i < n; i++) {
                    short id = input.readShort();
                    String name = input.readUTF();
                    String categoryCode = input.readUTF();
                    String namespace = input.readUTF();
                    String address = input.readUTF();
                    String telephone = input.readUTF();
                    String telephoneUrl = input.readUTF();
                    String x = input.readUTF();
                    String y = input.readUTF();
                    String description = input.readUTF();

                    PointOfInterest poi = new PointOfInterest(id, name, categoryCode, namespace,
                            address, telephone, telephoneUrl, Double.valueOf(x),
                            Double.valueOf(y), description);
                    // Placed at its id, so ids must be below the count, and gaps in the ids leave
                    // null slots.
                    pointsOfInterest[id] = poi;
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (FileNotFoundException e) {
            uk.co.teldera.isubway.utils.Logger.e("DataManager", "POI file not present");
        }

    }

    /**
     * Layout per record after the short count: link index, start node, end node, route index,
     * weight, direction, all shorts. Every array is indexed by the stored link index, not by read
     * order.
     */
    private void loadLinks() throws IOException {

        InputStream inputstream = null;
        DataInputStream input;

        inputstream = openFile(dataPath + "link.dat");

        if (inputstream == null) {
            return;
        }

        input = new DataInputStream(inputstream);

        try {

            short n = input.readShort();
            log("reading " + n + " links");

            linkStart = new short[n];
            linkEnd = new short[n];
            linkLines = new short[n];
            linkWeights = new short[n];
            linkDirections = new short[n];

            for (int i = 0; i < n; i++) {
                short linkIndex = input.readShort();
                linkStart[linkIndex] = input.readShort();
                linkEnd[linkIndex] = input.readShort();
                linkLines[linkIndex] = input.readShort();
                linkWeights[linkIndex] = input.readShort();
                linkDirections[linkIndex] = input.readShort();

                // Each route path whose heading equals this link's route index is overwritten with
                // this link's data. A path therefore ends up describing the last link read for its
                // route: zoom holds the link cost, X and Y hold the station ids, and the markers
                // hold the two stations' map positions.
                for (MapPointState mapPointState : routePaths) {
                    if (mapPointState.getHeading() == linkLines[linkIndex]) {

                        short startStationId = getNodeStationId(linkStart[linkIndex]);
                        int startStationX = getStationX(startStationId);
                        int startStationY = getStationY(startStationId);

                        short endStationId = getNodeStationId(linkEnd[linkIndex]);
                        int endStationX = getStationX(endStationId);
                        int endStationY = getStationY(endStationId);

                        mapPointState.setZoom(getLinkCost(linkIndex));
                        mapPointState.setX(startStationId);
                        mapPointState.setStartMarker(new TilePoint(startStationX, startStationY));
                        mapPointState.setEndMarker(new TilePoint(endStationX, endStationY));
                        mapPointState.setY(endStationId);
                    }
                }
            }

            input.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * May return null for an absent file, in which case that loader skips it, or may throw.
     * loadDirections and loadPois catch FileNotFoundException themselves, while the other loaders
     * let it reach loadData.
     */
    protected abstract InputStream openFile(String filePath) throws IOException;


    /**
     * Layout is a node count n1 and an edge-entry count n2, then n1 triples of node index, station
     * id and route index, then, for nodes 0 to n1-1 in order, a byte count followed by that many
     * link indexes.
     */
    private void loadNodes() throws IOException {

        InputStream inputstream = null;
        DataInputStream input;

        inputstream = openFile(dataPath + "node.dat");

        if (inputstream == null) {
            return;
        }

        input = new DataInputStream(inputstream);

        try {

            // first lines are counts

            short n1 = input.readShort();
            short n2 = input.readShort();

            // then lists

            log("reading " + n1 + " nodes");

            nodeStations = new short[n1];
            nodeLines = new byte[n1];
            nodeEdges = new short[n1];
            nodeEdgesCount = new byte[n1];
            edgeNodes = new short[n2];

            for (int i = 0; i < n1; i++) {
                short nodeIndex = input.readShort();
                nodeStations[nodeIndex] = input.readShort();
                // The route index is read as a short but stored as a byte.
                nodeLines[nodeIndex] = (byte) input.readShort();
            }

            short edgeIndex = 0;

            // Builds the packed adjacency. Counts of 2, 0 and 3 give offsets 0, 2 and 2, and the
            // third node's links sit in edgeNodes entries 2 to 4. This loop walks nodes in index
            // order whatever order the first loop read them in.
            for (int i = 0; i < n1; i++) {
                nodeEdges[i] = edgeIndex;
                nodeEdgesCount[i] = input.readByte();
                for (int j = 0; j < nodeEdgesCount[i]; j++) {
                    edgeNodes[edgeIndex] = input.readShort();
                    edgeIndex++;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Keeps open sorted by ascending cost. It uses a binary search to find the slot, then inserts
     * at that slot, which shifts later elements.
     */
    @SuppressWarnings("deprecation")
    private void insertByCost(Vector<RouteNodeBase> open, RouteNodeBase node) {
        int length = open.size();

        if (length == 0) {
            open.addElement(node);
            return;
        }

        // With one element present, an equal cost goes after it.
        if (length == 1) {
            RouteNodeBase rn0 = open.firstElement();
            if (node.cost >= rn0.cost) {
                open.insertElementAt(node, 1);
                return;
            } else {
                open.insertElementAt(node, 0);
                return;
            }
        }

        int a = 0;
        int b = length - 1;

        RouteNodeBase rna = open.elementAt(a);
        RouteNodeBase rnb = open.elementAt(b);

        // Handles the cheapest and dearest cases directly. Past this point the first element's
        // cost is at most node.cost and the last element's cost is at least node.cost, and the
        // loop below keeps that true for a and b.
        if (node.cost < rna.cost) {
            open.insertElementAt(node, a);
            return;
        }

        if (node.cost > rnb.cost) {
            open.insertElementAt(node, b + 1);
            return;
        }

        boolean inserted = false;

        // Stops when a and b are adjacent and inserts before b. For costs [2,5,8,11] and a new
        // cost of 6: mid is 1 (5 < 6, so a becomes 1), then mid is 2 (8 > 6, so b becomes 2), and
        // the node goes in at index 2.
        while (!inserted) {

            if (b - a == 1) {
                open.insertElementAt(node, b);
                inserted = true;
            } else {
                int mid = (a + b) / 2;

                RouteNodeBase rnm = open.elementAt(mid);

                // An exact cost match goes in before the existing element at mid.
                if (node.cost == rnm.cost) {
                    open.insertElementAt(node, mid);
                    inserted = true;
                } else if (node.cost > rnm.cost) {
                    a = mid;
                } else {
                    b = mid;
                }
            }
        }

    }

    /**
     * A hook so a subclass can return its own RouteNodeBase type for every node the search
     * creates.
     */
    RouteNodeBase newRouteNode(short nodeIndex) {
        return new RouteNodeBase(nodeIndex);
    }

    /**
     * The first pass counts the chain through prevRouteNode. The second pass fills the array from
     * the end, so path[0] is the start node and the last element is the given node.
     */
    private RouteNodeBase[] buildPath(RouteNodeBase node) {
        int length = 0;
        RouteNodeBase rn = node;

        while (rn != null) {
            rn = rn.prevRouteNode;
            length++;
        }

        RouteNodeBase path[] = new RouteNodeBase[length];

        rn = node;

        while (rn != null) {
            length--;
            path[length] = rn;
            rn = rn.prevRouteNode;
        }

        return path;
    }

    /**
     * Looks at each link touching the current node; the neighbour is whichever end is not the
     * current node. A route link is allowed only when its typeMask shares a bit with lineMask. A
     * one-way route may be taken only from start to end. Walking links are always allowed.
     */
    private void relaxNeighbours(Hashtable<Integer, RouteNodeBase> closed, Vector<RouteNodeBase> open, RouteNodeBase currentNode, boolean walking, int lineMask) {
        int nodeIndex = currentNode.nodeIndex;

        for (int i = 0; i < nodeEdgesCount[nodeIndex]; i++) {
            int edgeIndex = nodeEdges[nodeIndex] + i;
            short linkIndex = edgeNodes[edgeIndex];
            short neighbourIndex = linkStart[linkIndex] == currentNode.nodeIndex ? linkEnd[linkIndex] : linkStart[linkIndex];
            short lineIndex = linkLines[linkIndex];
            RouteLink line = lineIndex != -1 ? routes[lineIndex] : null;
            boolean forward = ((linkStart[linkIndex] == currentNode.nodeIndex));
            boolean allowLineRoute = line == null || (lineMask & line.typeMask) != 0;
            boolean allowDirection = (forward || line == null || !line.oneWay);

            if ((allowLineRoute) && (allowDirection)) {

                int totalWeight = currentNode.cost;

                if (lineIndex == -1) { // walk
                    // Walking links cost 6 when walking is on and 9999 otherwise. The large cost
                    // makes a walk a last resort rather than forbidding it outright.
                    totalWeight += (walking ? 6 : 9999);
                } else {
                    totalWeight += linkWeights[linkIndex];
                }

                // closed holds every node discovered so far, not only the ones already expanded.
                // This lookup finds the existing object for the neighbour.
                Integer nix = (int) neighbourIndex;
                RouteNodeBase neighbour = closed.get(nix);

                if (neighbour == null) { // add a new node for the neighbour

                    neighbour = newRouteNode(neighbourIndex);
                    neighbour.setPrevious(currentNode, linkIndex, totalWeight);
                    insertByCost(open, neighbour);
                    closed.put(nix, neighbour);

                } else if (totalWeight < neighbour.cost) {

                    // A cheaper path was found. The node is removed and reinserted so open stays
                    // sorted. If the node was already expanded, removeElement finds nothing and
                    // the node is queued again.
                    open.removeElement(neighbour);

                    // update the neighbour
                    // with the new value

                    neighbour.setPrevious(currentNode, linkIndex, totalWeight);
                    insertByCost(open, neighbour);
                }

            }

        }

    }

    /**
     * A cost-ordered search. Every node of the start station is queued, then the cheapest node is
     * taken each time, until a node belonging to the end station comes out. It returns the path
     * from start to end, or null if the queue empties first. A start id with no station throws
     * NullPointerException before the try block.
     */
    @SuppressWarnings("deprecation")
    RouteNodeBase[] findRoute(int startStationId, int endStationId, boolean walking, int lineMask) {

        RouteNodeBase[] path = null;

        Vector<RouteNodeBase> open = new Vector<>();
        Hashtable<Integer, RouteNodeBase> closed = new Hashtable<>();

        if (startStationId > -1) {

            StationData startStation = stations.get(startStationId);

            // Seeding all nodes of the start station lets the route begin on any line that serves
            // it.
            for (int i = 0; i < startStation.nodes.length; i++) {
                RouteNodeBase startNode = newRouteNode(startStation.nodes[i]);
                startNode.reset();
                insertByCost(open, startNode);
                closed.put((int) startNode.nodeIndex, startNode);
            }

        } else {
            throw new IllegalStateException("Unable to find start station '");
        }

        try {
            if (endStationId > -1) {

                boolean endNodeFound = false;

                RouteNodeBase currentNode = null;

                while (open.size() != 0) {
                    currentNode = open.firstElement();
                    open.removeElementAt(0);
                    // The test is on the station id, so reaching any node of the destination
                    // station ends the search.
                    if ((nodeStations[currentNode.nodeIndex]) == endStationId) {
                        endNodeFound = true;
                        break;
                    } else {
                        relaxNeighbours(closed, open, currentNode, walking, lineMask);
                    }
                }

                if (endNodeFound) {
                    path = buildPath(currentNode);
                }
                return path;


            } else {
                throw new IllegalStateException("Unable to find end station '");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Unable to find a route");
        }

    }

    /**
     * The whole of strings.dat, held in memory once loaded. readString and indexStrings share this
     * stream.
     */
    private SeekableDataInputStream stringTable = null;

    /**
     * Copies the file into memory in 8 KB chunks. It returns null on an absent file or a read
     * error, and because the field then stays null, the next getStringTable call tries again.
     */
    private SeekableDataInputStream loadStringTable() throws IOException {

        InputStream inputstream = null;
        DataInputStream input;

        inputstream = openFile(dataPath + "strings.dat");

        if (inputstream == null) {
            return null;
        }

        input = new DataInputStream(inputstream);

        ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
        byte buffer[] = new byte[8 * 1024];

        int bytesRead = 0;
        try {
            while (-1 != (bytesRead = input.read(buffer))) {
                outputstream.write(buffer, 0, bytesRead);
            }
        } catch (Exception e) {
            return null;
        } finally {
            try {
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new SeekableDataInputStream(outputstream.toByteArray());

    }

    private SeekableDataInputStream getStringTable() throws IOException {

        if (stringTable == null) {
            stringTable = loadStringTable();
        }
        return stringTable;

    }

    /**
     * An entry at index is a short stored into stringLength, a short byte count, then that many
     * bytes. A zero count gives null. The bytes are decoded with the platform default charset. On
     * failure it returns null instead of throwing.
     */
    private String readString(int index) throws IOException {

        SeekableDataInputStream input = getStringTable();

        if (input == null) {
            return null;
        }

        String string = null;
        short byteCount = 0;
        try {
            input.seek(index);
            stringLength = input.readShort();
            byteCount = input.readShort();
            if (byteCount == 0) {
                return null;
            }
            byte bytes[] = new byte[byteCount];
            for (int i = 0; i < byteCount; i++) {
                bytes[i] = input.readByte();
            }
            string = new String(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            if (input != null) {
                try {
                    input.close();
                } catch (Exception f) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        return string;
    }

    /**
     * Gives each station the byte offset of the first string table entry that carries its id.
     */
    private void indexStrings() throws IOException {

        // Entries are walked from offset 0, each one 4 bytes plus its byte count long; counts of
        // 10 and 6 put entries at offsets 0, 14 and 24. The walk ends when seek returns false.
        // Only stations whose nameIndex is still negative are set.
        SeekableDataInputStream input = getStringTable();

        if (input == null) {
            return;
        }

        int offset = 0;
        while (input.seek(offset)) {
            short id = input.readShort();
            short byteCount = input.readShort();
            StationData station = stations.get((int) id);
            if (station != null && station.nameIndex < 0) {
                station.nameIndex = offset;
            }
            offset += 4 + byteCount;
        }
    }

    /**
     * Counts the full station map, even when the alternate map is the one served.
     */
    public int getStationCount() {
        return stations.size();
    }

    public int getLineCount() {
        return lineCount;
    }


    /**
     * A negative index uses defaultStationId's name. Otherwise the name comes from the string
     * table, followed by any station codes; codes "ABC" and "XYZ" give "Name (ABC, XYZ)", where
     * the substring drops the trailing ", ". Any exception gives an empty string.
     */
    public String getStationDisplayName(int stationIndex) {

        StringBuilder builder;
        String display;
        try {

            if (stationIndex < 0) {
                display = readString(getStation(defaultStationId).nameIndex);
            } else {
                builder = new StringBuilder();
                for (int i = 0; i < stationCodes.size(); i++) {
                    if (stationCodes.get(i).stationId == stationIndex) {
                        builder.append(stationCodes.get(i).code).append(", ");
                    }
                }

                if (builder.length() < 1) {
                    display = readString(getStation(stationIndex).nameIndex);
                } else {
                    display = readString(getStation(stationIndex).nameIndex) + " (" + builder.substring(0, builder.length() - 2) + ")";
                }


            }

        } catch (Exception e) {
            e.printStackTrace();
            display = "";
        }

        return display;

    }

    /**
     * indexOfStation compares the argument with station names. A miss returns -1, which
     * getStationDisplayName treats as the default station.
     */
    public String getStationDisplayNameByCode(String code) {

        String display;
        try {
            int stationId = indexOfStation(code);
            display = getStationDisplayName(stationId);
        } catch (Exception e) {
            e.printStackTrace();
            display = "";
        }

        return display;

    }

    /**
     * These getters throw NullPointerException when no station has that id.
     */
    public String getStationName(int stationIndex) {
        return getStation(stationIndex).name;
    }

    public String getShortName(int stationIndex) {
        return getStation(stationIndex).shortName;
    }

    public String getLongName(int stationIndex) {
        return getStation(stationIndex).longName;
    }

    public String getStationCode(int stationIndex) {
        return getStation(stationIndex).code;
    }

    public String getStationLatitude(int stationIndex) {
        return getStation(stationIndex).latitude;
    }

    public String getStationLongitude(int stationIndex) {
        return getStation(stationIndex).longitude;
    }

    /**
     * Matches the station code the route server uses. Returns null when no station has it.
     */
    public StationData getStationByStopCode(String code) {
        // Scans every station in the full map, comparing codes case-sensitively. If codes repeat,
        // which station is returned follows HashMap iteration order.
        for (StationData station : stations.values()) {
            if (station.code.equals(code)) {
                return station;
            }
        }
        return null;
    }

    /**
     * Returns null for an unknown id. The int is boxed to an Integer key.
     */
    StationData getStation(int index) {
        return stations.get(index);
    }

    /**
     * Returns the map's live values view, not a copy.
     */
    public Collection<StationData> getStations() {

        if (ConfigManager.isTubemapIndex(networkId)) {
            return getAlternateStations();
        }

        return stations.values();
    }

    private Collection<StationData> getAlternateStations() {
        return alternateStations.values();
    }

    /**
     * Returns 0 for an unknown station. getStationSearchResults skips any station whose x or y is
     * 0.
     */
    public int getStationX(int stationIndex) {
        StationData st = findStationById(stationIndex);
        if (st != null) {
            return st.x;
        } else {
            return 0;
        }

    }

    public int getStationY(int stationIndex) {
        StationData st = findStationById(stationIndex);
        if (st != null) {
            return st.y;
        } else {
            return 0;
        }

    }

    public StationData findStationById(int stationId) {
        return getStation(stationId);
    }

    /**
     * Returns false for -1 and for unknown ids.
     */
    public Boolean hasStepFree(int stationIndex) {
        boolean access = false;
        if ((stationIndex != -1) && (getStation(stationIndex) != null)) {
            access = getStation(stationIndex).stepFree;
        }
        return access;
    }

    public Boolean hasLift(int stationIndex) {
        boolean access = false;
        if ((stationIndex != -1) && (getStation(stationIndex) != null)) {
            access = getStation(stationIndex).lift;
        }
        return access;
    }

    private int defaultStationId;

    /**
     * Reads name, while findLineByName matches fullName.
     */
    public String getLineName(int lineIndex) {
        return lines[lineIndex].name;
    }

    /**
     * Follows each of the station's nodes through routes to a line id. It keeps only enabled
     * lines, and only type 3 lines when tubeMapOnly is set. The Hashtable removes duplicates. An
     * unknown station, or routes or nodeLines not loaded, gives an empty array.
     */
    public short[] getLineIdsAtStation(int stationId, boolean tubeMapOnly) {
        short[] nodes = null;
        StationData station = getStation(stationId);

        if (station != null) {
            nodes = station.nodes;
        } else {
            return new short[]{};
        }

        Hashtable<Short, Short> lineTable = new Hashtable<>();
        int index = 0;
        for (short node : nodes) {
            Short lineIndex;
            if (routes != null && nodeLines != null) {
                lineIndex = routes[nodeLines[node]].lineId;
                Line line = lineAt(lineIndex);

                if (line.enabled) {
                    if (!tubeMapOnly || line.type == 3) {
                        lineTable.put(lineIndex, lineIndex);
                    }
                }
            }
        }

        short[] sortedLines = new short[lineTable.size()];
        index = 0;
        for (Enumeration<Short> e = lineTable.keys(); e.hasMoreElements(); ) {
            Short nextLineIndex = e.nextElement();
            sortedLines[index] = nextLineIndex;
            sortedLines[index] = nextLineIndex;
            index++;
        }

        // Hashtable key order is unspecified, so the ids are sorted into ascending order here.
        Arrays.sort(sortedLines);

        return sortedLines;
    }

    public ArrayList<StationSearchResult> getStationSearchResults() {

        ArrayList<StationSearchResult> stationSearchResults = new ArrayList<>();

        Collection<StationData> stationArray;

        if (ConfigManager.isTubemapIndex(networkId)) {
            stationArray = alternateStations.values();
        } else {
            stationArray = stations.values();
        }

        for (StationData station : stationArray) {
            if (station.searchable && station.x != 0 && station.y != 0) {
                // Java evaluates arguments left to right, so getStationDisplayName runs, and sets
                // stringLength through readString, before stringLength is read for this same
                // station.
                StationSearchResult stationSearchResult = new StationSearchResult(getStationDisplayName(station.id), (short) stringLength, SearchableLocation.Type.STATION);
                stationSearchResults.add(stationSearchResult);
            }
        }

        return stationSearchResults;

    }

    /**
     * Returns a new list, so callers may change it freely. Null slots for missing ids are copied
     * along with the points.
     */
    public ArrayList<PointOfInterest> getPointsOfInterest() {
        ArrayList<PointOfInterest> output = new ArrayList<>();
        if (pointsOfInterest != null) {
            output.addAll(Arrays.asList(pointsOfInterest));
        }
        return output;
    }

    /**
     * Returns the live key set of whichever map is in use.
     */
    public Set<Integer> getStationIds() {
        if (ConfigManager.isTubemapIndex(networkId)) {
            return alternateStations.keySet();
        } else {
            return stations.keySet();
        }
    }

    public int getNetworkId() {
        return networkId;
    }

    public int getDefaultTimezoneId() {
        return defaultTimezoneId;
    }

    public ServiceTimeZone[] getTimeZones() {
        return timeZones;
    }

    /**
     * Compares id with each zone's flags field and keeps the first match. It throws
     * NullPointerException if timezones.dat was not loaded.
     */
    public ServiceTimeZone findTimeZone(int id) {
        ServiceTimeZone output = null;
        for (int i = 0; i < timeZones.length; i++) {
            if (output == null && timeZones[i].flags == id) {
                output = timeZones[i];
            }
        }

        return output;
    }

    /**
     * Tries ids 0 to size-1 in order, so it finds only stations whose ids fall in that range. It
     * returns the first exact name match, or -1.
     */
    public int indexOfStation(String displayName) {
        int output = -1;
        for (int i = 0; i < stations.size(); i++) {
            StationData station = getStation(i);
            if (station != null && displayName.equals(station.name)) {
                output = i;
                break;
            }
        }

        return output;
    }

    /**
     * A miss looks up id -1, which gives null unless a station is stored under -1.
     */
    public StationData findStationByName(String name) {
        return findStationById(indexOfStation(name));
    }

    /**
     * Returns an empty string when the code is unknown or no directions were loaded.
     */
    public String getDirectionName(short code) {
        if (directionCodes != null) {
            for (int i = 0; i < directionCodes.length; i++) {
                if (directionCodes[i] == code) {
                    return directionNames[i];
                }
            }
        }
        return "";
    }

    public PointOfInterest findPointOfInterest(short id) {
        PointOfInterest output = null;

        if (pointsOfInterest != null) {
            for (PointOfInterest pointOfInterest : pointsOfInterest) {
                if (pointOfInterest.getId() == id) {
                    output = pointOfInterest;
                    break;
                }
            }
        }

        return output;
    }

    /**
     * Compares code with each point's coordinates using equals and returns the first match's id,
     * or -1.
     */
    public int findPointOfInterestId(String code) {
        int output = -1;

        if (pointsOfInterest != null) {
            for (PointOfInterest pointOfInterest : pointsOfInterest) {
                if (pointOfInterest.getCoordinates().equals(code)) {
                    output = pointOfInterest.getId();
                    break;
                }
            }
        }

        return output;
    }

    /**
     * Gives the stored direction when the stations match the link's start-to-end orientation, its
     * negation when reversed, and 0 otherwise. For a direction of 3 on a link from station 10 to
     * station 20: (10,20) gives 3, (20,10) gives -3, and (10,30) gives 0.
     */
    public short getLinkDirection(int startId, int endId, short linkIndex) {
        float output = 0;

        if ((startId == nodeStations[linkStart[linkIndex]]) && (endId == nodeStations[linkEnd[linkIndex]])) {
            output = linkDirections[linkIndex];
        } else if ((endId == nodeStations[linkStart[linkIndex]]) && (startId == nodeStations[linkEnd[linkIndex]])) {
            output = (short) -linkDirections[linkIndex];
        }

        return (short) output;

    }

    /**
     * Returns the live list, so changes made by callers are kept.
     */
    public ArrayList<MapPointState> getRoutePaths() {
        return routePaths;
    }

    /**
     * Fetches the unfiltered ids and applies tubeMapOnly itself, then sorts by fullName with null
     * names last. A negative index gives an empty list.
     */
    public ArrayList<Line> getLinesAtStation(int stationIndex, boolean tubeMapOnly) {

        ArrayList<Line> linesAtStation = new ArrayList<>();

        if (stationIndex >= 0) {
            short[] lineIndexes = getLineIdsAtStation(stationIndex, false);
            Line currentLine;

            for (short index : lineIndexes) {
                currentLine = lineAt(index);
                if (!tubeMapOnly) {
                    linesAtStation.add(currentLine);
                } else if (tubeMapOnly && currentLine.type == 3) {
                    linesAtStation.add(currentLine);
                }
            }
            Collections.sort(linesAtStation, new Comparator() {
                @Override
                public int compare(Object x, Object y) {
                    return compareByName((Line) x, (Line) y);
                }

                public int compareByName(Line a, Line b) {
                    if (a.fullName == null) {
                        return (b.fullName == null) ? 0 : 1;
                    } else if (b.fullName == null) {
                        return -1;
                    }

                    return a.fullName.compareTo(b.fullName);
                }


            });
        }
        return linesAtStation;
    }
}
