/*
 * Shows live departure boards for one station, with one board per line serving it, and fetches
 * departures for the line the user picks. onCreateView binds the views, builds the adapter and
 * calls loadLines, which fills the adapter with an empty LineBoard for each line and, if a line is
 * already chosen, sends a DeparturesRequest through sendDeparturesRequest. The reply reaches
 * onResponse, which replaces that board's platforms with parsed Platform and Departure objects and
 * may add first and last trains through parseSummarizedFirstLast; a reply with no request attached
 * is kept as station status instead. The adapter's boards, line, lineIndex and request are shared
 * state: lineIndex must point into the boards built by loadLines before a reply is parsed. Any
 * failure goes to onError, which shows the connection message and stops the refresh spinner.
 */
package uk.co.teldera.isubway.ui

import adapters.BoardsActionListener
import adapters.BoardsListener
import adapters.DepartureBoardsAdapter
import analytics.Analytics
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.q4_2
import androidx.appcompat.widget.z_2
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import boards.LineBoard
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.melvovio.subscription.library.BillingHandler
import com.melvovio.subscription.library.SubscriptionManager
import fragments.BaseFragment
import fragments.NavigationClickListener
import holders.BoardHolder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.reflect.jvm.internal.impl.types.y0_2
import listeners.SubscriptionStateListener
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import requests.DeparturesCallback
import requests.DeparturesRequest
import uk.co.teldera.isubway.comms.HttpRequest
import uk.co.teldera.isubway.model.datamanager.Line
import uk.co.teldera.isubway.model.departureboards.Departure
import uk.co.teldera.isubway.model.departureboards.Platform
import uk.co.teldera.isubway.utils.AppUtils
import uk.co.teldera.newyorksub.R
import v2.LineIconRegistry
import viewmodels.HomeStationViewModel
import viewmodels.StatusViewModel

@Suppress("DEPRECATION", "KotlinConstantConditions")
class DepartureBoardsFragment : BaseFragment(), DeparturesCallback, BoardsListener,
    BoardsActionListener {

    var binding: z_2? = null
    /**
     * The request in flight. onResponse and onError compare against it by equality, so a reply
     * from an older request replaced by a refresh is not applied to the boards.
     */
    var request: DeparturesRequest? = null
    var adapter: DepartureBoardsAdapter? = null
    /**
     * Read from the "station-id" argument in onCreate; stays 0 when there are no arguments, and
     * every data-manager lookup here is keyed by it.
     */
    var stationId = 0
    var line: Line? = null
    /**
     * Position of the chosen line in adapter.boards.lineBoards, used to index that list on every
     * reply; loadLines treats -1 as no line chosen.
     */
    var lineIndex = 0
    /**
     * loadLines does nothing but redraw while this is STATION_STATUS; onCreateView clears it to
     * null before the first load.
     */
    var requestType: RequestType? = null
    lateinit var mapViewModel: HomeStationViewModel
    var statusViewModel: StatusViewModel? = null
    /**
     * Set when a station-status reply (one with no request) arrives; once set, loadLines only
     * redraws and does not rebuild the boards.
     */
    var lastResponse: String? = null
    /**
     * Registered with SubscriptionManager in onCreateView only when billing is ready, and removed
     * again in onDestroyView.
     */
    var subscriptionListener: SubscriptionStateListener? = null

    enum class RequestType {
        STATION_STATUS,
        DEPARTURE
    }

    /**
     * Both view models are fetched against requireActivity() before super.onCreate runs, so they
     * are in place before any view is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        mapViewModel = androidx.appcompat.app.f_2(requireActivity())
            .v(HomeStationViewModel::class.java) as HomeStationViewModel
        val args = arguments
        if (args != null) {
            stationId = args.getInt("station-id")
        }
        statusViewModel = androidx.appcompat.app.f_2(requireActivity())
            .v(StatusViewModel::class.java) as StatusViewModel
        super.onCreate(savedInstanceState)
    }

    /**
     * Entry point when a line is picked: stores the line and its board index, then fetches. With
     * no network it only redraws the list and leaves the previous line and index in place.
     */
    fun requestDepartures(line: Line?, index: Int) {
        if (AppUtils.isNetworkAvailable(requireContext())) {
            requestType = RequestType.DEPARTURE
            this.line = line
            lineIndex = index
            sendDeparturesRequest()
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Adds the first and last trains from "summarized_first_last" to the chosen board, but only
     * while that board's departures list is empty, so repeated replies do not add them twice.
     * sendDeparturesRequest asks the server for first and last trains only under the same
     * empty-list condition.
     */
    @Throws(JSONException::class)
    fun parseSummarizedFirstLast(response: String?) {
        val firstLastDepartures = adapter?.boards?.lineBoards?.get(lineIndex)?.departures
        if (firstLastDepartures != null && firstLastDepartures.size == 0) {
            val responseJSON = JSONObject(response.toString())
                .getJSONObject("response")
            // A reply without the key leaves the list untouched and skips the redraw; a key
            // holding JSON null still triggers the redraw.
            if (responseJSON.has("summarized_first_last")) {
                // JSONObject.NULL equals null, so an explicit null entry is skipped
                if (!responseJSON.get("summarized_first_last").equals(null)) {
                    val first_last = responseJSON.getJSONArray("summarized_first_last")
                    for (i in 0 until first_last.length()) {
                        val featureEntry = first_last.getJSONObject(i)
                        // LineBoard.fromJson turns each array entry into a collection of
                        // departures that is appended, so one entry can add several rows.
                        adapter?.boards?.lineBoards?.get(lineIndex)?.departures
                            ?.addAll(LineBoard.fromJson(featureEntry))
                    }
                }
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Builds and sends the departures request for the chosen line. With no line chosen, it only
     * stops the refresh spinner, which matters because pull-to-refresh calls this directly.
     */
    fun sendDeparturesRequest() {
        if (line == null) {
            binding?.let { (it.e as SwipeRefreshLayout).isRefreshing = false }
            return
        }
        try {
            // A new request is created on every call, and since it is assigned before anything
            // that can throw, the catch below reports against the current request, and the error
            // text is shown.
            request = DeparturesRequest(this)
            // Sent as "true" only when y0_2.g() holds and the chosen board has no departures yet;
            // otherwise it stays "false".
            var firstlast = "false"
            if (y0_2.g()) {
                val firstLastDepartures = adapter?.boards?.lineBoards?.get(lineIndex)?.departures
                if (firstLastDepartures != null && firstLastDepartures.size == 0) {
                    firstlast = "true"
                }
            }

            // fails when no map is selected yet
            (mapViewModel.selectedMap.d()!! as Number).toInt()
            // serverId is the station code the server expects, not the local stationId.
            val stationCode = LineIconRegistry.getDataManager().getStation(stationId).serverId
            // Placeholders are filled one at a time. For station code A12, line serverId N and no
            // first/last request, this yields stationcode=A12&lineid=N&firstlast=false.
            val stationParameters =
                "stationcode=\$1&lineid=\$2&firstlast=\$3".replace("\$1", stationCode)
            val lineParameters = line?.let { stationParameters.replace("\$2", it.serverId) }
            val parameters = lineParameters.toString().replace("\$3", firstlast)

            var url = AppUtils.getEndpoint(context, "departures", parameters)
            if ("newyork".equals("paris", ignoreCase = true)) {
                url = AppUtils.getEndpoint(context, "arrivals", parameters)
            }
            // Logs the final URL under the MXREQUESTURL tag before sending.
            AppUtils.logDebug("MXREQUESTURL", url)
            request?.execute(url)
        } catch (e: Exception) {
            onError(request, e)
        }
    }

    /**
     * Rebuilds the adapter's boards from scratch with one empty LineBoard per line at the station,
     * then fetches departures if a line is already chosen. It is skipped, with only a redraw, once
     * requestType is STATION_STATUS or a station-status reply has been stored.
     */
    fun loadLines() {
        if (requestType != RequestType.STATION_STATUS && lastResponse == null) {
            try {
                // Replacing the holder drops any boards and departures from an earlier load.
                adapter?.boards = BoardHolder(5)
                (mapViewModel.selectedMap.d()!! as Number).toInt()
                val lineIds =
                    LineIconRegistry.getDataManager().getLineIds(stationId)
                (mapViewModel.selectedMap.d()!! as Number).toInt()
                // Loops over the count of getLines but indexes getLineIds, so it needs at least as
                // many ids as lines; a shorter id list throws here and lands in onError.
                val count = LineIconRegistry.getDataManager().getLines(stationId).size
                for (i in 0 until count) {
                    val board = LineBoard()
                    (mapViewModel.selectedMap.d()!! as Number).toInt()
                    board.line = LineIconRegistry.getDataManager().getLine(lineIds[i])
                    val lineServerId: String = board.line.serverId
                    lineServerId.replace(
                        AppUtils.getLineIdPattern(
                            requireContext()
                        ), AppUtils.getLineIdReplacement(requireContext())
                    )
                    val result = adapter?.boards
                    if (result != null) {
                        // lineBoards is created on first use, since a new BoardHolder may not have
                        // one yet.
                        if (result.lineBoards == null) {
                            result.lineBoards = ArrayList()
                        }
                        result.lineBoards.add(board)
                    }
                }
                // A line chosen before the view was rebuilt gets its departures fetched again.
                // Otherwise the selection is cleared and the spinner stopped, because no request
                // will arrive to stop it.
                if (line != null && lineIndex != -1) {
                    sendDeparturesRequest()
                } else {
                    adapter?.selectedPosition = -1
                    adapter?.notifyDataSetChanged()
                    (binding!!.e as SwipeRefreshLayout).isRefreshing = false
                }
                // Marks the load as successful as soon as the boards exist, even while a
                // departures request is still in flight.
                adapter?.requestState = HttpRequest.RequestState.REQUEST_SUCCESS
            } catch (e: Exception) {
                e.printStackTrace()
                onError(request, e)
            }
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Binds the layout by hand, then sets up the toolbar, adapter, first load, station-status
     * card, subscription listener and pull-to-refresh. It either returns the root view or throws
     * naming the first required view that is missing.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView: View = inflater.inflate(R.layout.fragment_departure_boards, container, false)
        // binds the views of the layout, failing on the first missing one
        var missingId = R.id.departure_boards_list
        val list = kotlinx.coroutines.z_2.e(R.id.departure_boards_list, rootView) as RecyclerView?
        if (list != null) {
            missingId = R.id.departure_tool_bar
            val toolbar = kotlinx.coroutines.z_2.e(R.id.departure_tool_bar, rootView) as MaterialToolbar?
            if (toolbar != null) {
                missingId = R.id.departures_error_text
                val errorText = kotlinx.coroutines.z_2.e(R.id.departures_error_text, rootView) as TextView?
                if (errorText != null) {
                    missingId = R.id.departures_swipe_refresh
                    val swipeRefresh =
                        kotlinx.coroutines.z_2.e(R.id.departures_swipe_refresh, rootView) as SwipeRefreshLayout?
                    if (swipeRefresh != null) {
                        missingId = R.id.station_status
                        // The station-status views are looked up inside this sub-view, not the
                        // root, and missingStatusId plays the same role for them.
                        val stationStatus = kotlinx.coroutines.z_2.e(R.id.station_status, rootView)
                        if (stationStatus != null) {
                            var missingStatusId = R.id.station_status_arrow
                            val arrow =
                                kotlinx.coroutines.z_2.e(R.id.station_status_arrow, stationStatus) as ImageView?
                            if (arrow != null) {
                                missingStatusId = R.id.station_status_card
                                val card = kotlinx.coroutines.z_2.e(
                                    R.id.station_status_card,
                                    stationStatus
                                ) as MaterialCardView?
                                if (card != null) {
                                    missingStatusId = R.id.station_status_detail_view
                                    val detailView = kotlinx.coroutines.z_2.e(
                                        R.id.station_status_detail_view,
                                        stationStatus
                                    ) as LinearLayout?
                                    if (detailView != null) {
                                        missingStatusId = R.id.station_status_details
                                        val details = kotlinx.coroutines.z_2.e(
                                            R.id.station_status_details,
                                            stationStatus
                                        ) as TextView?
                                        if (details != null) {
                                            missingStatusId = R.id.status_info_message
                                            val infoMessage = kotlinx.coroutines.z_2.e(
                                                R.id.status_info_message,
                                                stationStatus
                                            ) as TextView?
                                            if (infoMessage != null) {
                                                missingStatusId = R.id.status_loading_progress
                                                val progress = kotlinx.coroutines.z_2.e(
                                                    R.id.status_loading_progress,
                                                    stationStatus
                                                ) as CircularProgressIndicator?
                                                if (progress != null) {
                                                    // The status views are grouped into their own
                                                    // binding, which becomes the last part of the main
                                                    // binding.
                                                    val statusBinding = q4_2(
                                                        stationStatus as LinearLayout, arrow, card,
                                                        detailView, details, infoMessage, progress
                                                    )
                                                    val root = rootView as RelativeLayout
                                                    // binding is assigned before anything below reads
                                                    // binding!!, and onDestroyView sets it back to null.
                                                    binding = z_2(root, list, toolbar, errorText, swipeRefresh, statusBinding)
                                                    (binding!!.c as MaterialToolbar).setNavigationOnClickListener(
                                                        NavigationClickListener(this)
                                                    )
                                                    val titleBar = binding!!.c as MaterialToolbar
                                                    (mapViewModel.selectedMap.d()!! as Number).toInt()
                                                    // The toolbar title is the station name looked up by
                                                    // stationId, and the subtitle is the fixed arrivals
                                                    // string.
                                                    titleBar.title = LineIconRegistry.getDataManager()
                                                        .getStationName(stationId, activity)
                                                    (binding!!.c as MaterialToolbar).subtitle =
                                                        getString(R.string.aff_arrivals)
                                                    (binding!!.b as RecyclerView).layoutManager =
                                                        LinearLayoutManager(activity)
                                                    // The fragment is passed twice because it is both
                                                    // the BoardsListener and the BoardsActionListener.
                                                    adapter = DepartureBoardsAdapter(this, this, requireContext())
                                                    (binding!!.b as RecyclerView).adapter = adapter
                                                    // Set before the first load, so the adapter knows
                                                    // the subscription state when the boards are first
                                                    // drawn.
                                                    adapter?.subscriptionRequired = y0_2.g() &&
                                                            !SubscriptionManager.getInstance().isSubscribed()
                                                    // Nothing loads without arguments, because stationId
                                                    // only comes from them. Offline, the connection
                                                    // message is shown instead of loading.
                                                    if (arguments != null) {
                                                        if (AppUtils.isNetworkAvailable(requireContext())) {
                                                            requestType = null
                                                            loadLines()
                                                        } else {
                                                            showConnectionError()
                                                        }
                                                    }
                                                    ((binding!!.f as q4_2).d as MaterialCardView).visibility =
                                                        View.GONE

                                                    // The listener is added only when billing has
                                                    // finished setting up; otherwise
                                                    // subscriptionListener stays null.
                                                    if (SubscriptionManager.getInstance().initialisationState ==
                                                        BillingHandler.InitialisationState.STATE_READY
                                                    ) {
                                                        subscriptionListener = SubscriptionStateListener(this, 2)
                                                        SubscriptionManager.getInstance()
                                                            .addInAppListener(subscriptionListener)
                                                    }
                                                    (binding!!.e as SwipeRefreshLayout)
                                                        .setOnRefreshListener { -> sendDeparturesRequest() }
                                                    return root
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Reached when the station-status view exists but one of its children
                            // does not; the message names the child through missingStatusId.
                            throw NullPointerException(
                                "Missing required view with ID: " +
                                        stationStatus.resources.getResourceName(missingStatusId)
                            )
                        }
                    }
                }
            }
        }
        // Reached when one of the top-level views is missing, named through missingId.
        throw NullPointerException(
            "Missing required view with ID: " + rootView.resources.getResourceName(missingId)
        )
    }

    /**
     * Clearing binding lets later callbacks check for it: onError tests it and several paths use
     * binding?.let before touching views.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        SubscriptionManager.getInstance().removeInAppListener(subscriptionListener)
        binding = null
    }

    /**
     * Hands screen orientation back to the sensor when the fragment is paused.
     */
    override fun onPause() {
        super.onPause()
        requireHomeActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
    }

    /**
     * Returning true tells the caller the back press was handled here.
     */
    override fun handleBack(): Boolean {
        navigateBack()
        return true
    }

    /**
     * Cancels any departures request in flight, then returns to the StationInfoHoldFragment with
     * the same arguments, so the station id goes back with it.
     */
    override fun navigateBack() {
        request?.cancel()
        requireHomeActivity()
            .showFragment(
                "StationInfoHoldFragment",
                arguments,
                null
            )
    }

    /**
     * Used when there is no network on first load. It hides the station-status block, shows the
     * connection message in the error text and stops the refresh spinner.
     */
    fun showConnectionError() {
        ((binding!!.f as q4_2).a as LinearLayout).visibility = View.GONE
        (binding!!.d as TextView).visibility = View.VISIBLE
        (binding!!.e as SwipeRefreshLayout).isRefreshing = false
        (binding!!.d as TextView).text = getString(R.string.departures_connection)
    }

    override fun onResume() {
        super.onResume()
        Analytics.logScreen(this, "Station - Departure Screen")
        AppUtils.applyScreenSettings(activity)
    }

    /**
     * Two kinds of reply arrive here. One belonging to the current request replaces the chosen
     * board's platforms with freshly parsed ones. One with no request but with a body is treated
     * as station status: it is stored in the status view model and lastResponse, then loadLines
     * runs. A reply from any older request is ignored.
     */
    override fun onResponse(request: DeparturesRequest?, response: String?) {
        if (request != null && request == this.request) {
            // Platforms are cleared first, so a refresh replaces the board's platforms instead of
            // adding to them.
            if (adapter?.boards?.lineBoards?.get(lineIndex)?.platforms != null) {
                adapter?.boards?.lineBoards?.get(lineIndex)?.platforms?.clear()
            }
            try {
                if ("newyork".equals(
                        "paris",
                        ignoreCase = true
                    ) || "newyork".equals(
                        "berlin",
                        ignoreCase = true
                    )
                ) {
                    val responseObj =
                        JSONObject(response.toString()).getJSONObject("msptl_response")
                            .getJSONObject("server_response").getJSONObject("fboard_result")
                    val server_time = responseObj.optString(
                        "fboard_request_time",
                        responseObj.optString("server_response_time")
                    )
                    if (responseObj.has("fboard_events")) {
                        val fb_events = responseObj.getJSONArray("fboard_events")
                        if (line != null) {
                            val lineList: MutableList<String> = ArrayList()
                            for (i in 0 until fb_events.length()) {
                                val event = fb_events.getJSONObject(i)
                                val serviceId = event.getString("service").split(":")[0]
                                if (serviceId == line?.serverId && !lineList.contains(
                                        event.getString("service")
                                    )
                                ) {
                                    lineList.add(event.getString("service"))
                                }
                            }
                            for (service in lineList) {
                                val platform = Platform()
                                val destinations = StringBuilder()
                                for (i in 0 until fb_events.length()) {
                                    val event = fb_events.getJSONObject(i)
                                    val serviceId = event.getString("service").split(":")[0]
                                    if (serviceId == line?.serverId && event.getString("service") == service && event.has(
                                            "departing_to"
                                        )
                                    ) {
                                        val departure = Departure()
                                        departure.name = event.getString("departing_to")
                                        if (!destinations.toString().contains(departure.name)) {
                                            destinations.append(departure.name).append(" / ")
                                        }
                                        var time = ""
                                        if (event.has("sta")) {
                                            val sta = event.getString("sta")
                                            val simpleDate = SimpleDateFormat("HH:mm:ss")
                                            val startDate = simpleDate.parse(sta.toString())
                                            val nextDate = simpleDate.parse(server_time)
                                            time = ((startDate.time - nextDate.time) / 60000 % 60).toString()
                                        } else if (event.has("std")) {
                                            val std = event.getString("std")
                                            val simpleDate = SimpleDateFormat("HH:mm:ss")
                                            val startDate = simpleDate.parse(std.toString())
                                            val nextDate = simpleDate.parse(server_time)
                                            time = ((startDate.time - nextDate.time) / 60000 % 60).toString()
                                        }
                                        departure.time = time
                                        departure.platform = event.getString("platform")
                                        platform.departures.add(departure)
                                    }
                                }
                                platform.name = destinations.toString()
                                    .substring(0, destinations.toString().length - 3)
                                adapter?.boards?.lineBoards?.get(lineIndex)?.platforms?.add(platform)
                            }
                            adapter?.notifyDataSetChanged()
                            (binding!!.e as SwipeRefreshLayout).isRefreshing = false
                        } else {
                            onError(this.request, Exception())
                            (binding!!.e as SwipeRefreshLayout).isRefreshing = false
                        }
                    }
                    if (adapter?.boards == null) {
                        onError(this.request, Exception())
                    }
                    if (y0_2.g() && responseObj.has("summarized_first_last")) {
                        parseSummarizedFirstLast(response)
                    }
                } else {
                    // Handles the reply shape under "response": either "departures_board_array", a
                    // list of boards, or "departures_board", a single board that may carry
                    // "liveTime". Each board becomes one Platform.
                    val responseArray = ArrayList<JSONObject>()
                    var liveTime: String? = null
                    // A null response turns into the text "null" through toString, which
                    // JSONObject rejects, so that case ends up in the catch below.
                    if (JSONObject(response.toString()).getJSONObject("response")
                            .has("departures_board_array")
                    ) {
                        val responseArrayJSON = JSONObject(response.toString()).getJSONObject(
                            "response"
                        ).getJSONArray("departures_board_array")
                        for (i in 0 until responseArrayJSON.length()) {
                            responseArray.add(responseArrayJSON.getJSONObject(i))
                        }
                    } else if (JSONObject(response.toString()).getJSONObject("response")
                            .has("departures_board")
                    ) {
                        val departureBoard = JSONObject(response.toString()).getJSONObject(
                            "response"
                        ).getJSONObject("departures_board")
                        if (departureBoard.has("liveTime")) {
                            // liveTime is only found in the single-board shape; in the array shape
                            // it stays null, so departures that carry only "departureTime" get an
                            // empty time.
                            liveTime = departureBoard.getString("liveTime")
                        }
                        // falls back to the board itself when it has no nested board
                        val departures: Any = departureBoard.opt("departures_board")
                            ?: departureBoard.opt("departureBoard")
                            ?: departureBoard
                        if (departures is JSONArray) {
                            for (i in 0 until departures.length()) {
                                responseArray.add(departures.getJSONObject(i))
                            }
                        } else {
                            responseArray.add(departures as JSONObject)
                        }
                    }
                    // No boards in the reply is reported through onError with a plain Exception.
                    // Because it passes this.request, the connection message is shown.
                    val count = responseArray.size
                    if (count > 0) {
                        for (i in 0 until count) {
                            val platform = Platform()
                            val departures: MutableList<Departure> = platform.departures
                            val board = responseArray[i]
                            // A platform is named by "platform", else by "departureGroup", else by
                            // an empty string.
                            if (board != null && board.has("platform")) {
                                platform.name = board.getString("platform")
                            } else if (board != null && board.has("departureGroup")) {
                                platform.name = board.getString("departureGroup")
                            } else {
                                platform.name = ""
                            }
                            // "departures" is either an array of departures or an object wrapping
                            // one "departure"; both are parsed the same way. A board without the
                            // key throws, and the whole reply goes to the catch.
                            val destinations = board?.get("departures")
                            if (destinations is JSONArray) {
                                val destinationArray = board.getJSONArray("departures")
                                for (j in 0 until destinationArray.length()) {
                                    departures.add(
                                        parseDeparture(
                                            destinationArray.getJSONObject(j),
                                            liveTime
                                        )
                                    )
                                }
                            } else {
                                val departure =
                                    board?.getJSONObject("departures")?.getJSONObject("departure")
                                departures.add(
                                    parseDeparture(
                                        departure,
                                        liveTime
                                    )
                                )
                            }
                            // Each platform goes to the board at lineIndex, the one chosen when
                            // the request was sent.
                            adapter?.boards?.lineBoards?.get(lineIndex)?.platforms?.add(platform)
                        }
                        adapter?.notifyDataSetChanged()
                        (binding!!.e as SwipeRefreshLayout).isRefreshing = false
                    } else {
                        onError(this.request, Exception())
                        (binding!!.e as SwipeRefreshLayout).isRefreshing = false
                    }
                }
                // The reply is parsed again to look for first and last trains, which are only
                // added if the chosen board's departures list is still empty.
                if (JSONObject(response.toString()).getJSONObject("response")
                        .has("summarized_first_last")
                ) {
                    parseSummarizedFirstLast(response)
                }
            } catch (e: Exception) {
                binding?.let { (it.e as SwipeRefreshLayout).isRefreshing = false }
                onError(this.request, e)
            }
            binding?.let { (it.d as TextView).visibility = View.GONE }
            adapter?.notifyDataSetChanged()
        } else if (request == null && response != null && activity != null) {
            // The raw station-status body is handed to the status view model before lastResponse
            // is set, and loadLines then runs with the boards left as they are.
            statusViewModel?.stationStatus?.g(response)
            lastResponse = response
            loadLines()
        }
    }

    /**
     * The connection message is shown only for errors from the current request; the spinner stops
     * for any error. Both need a live activity and binding, while the stack trace is printed
     * either way.
     */
    override fun onError(request: DeparturesRequest?, e: Exception) {
        if (activity != null && binding != null) {
            if (request == this.request) {
                (binding!!.d as TextView).visibility = View.VISIBLE
                (binding!!.d as TextView).text = getString(R.string.departures_connection)
            }
            (binding!!.e as SwipeRefreshLayout).isRefreshing = false
        }
        e.printStackTrace()
    }

    companion object {
        const val defaultValue = 0

        /**
         * Builds one Departure from a JSON entry. The name comes from "destination". The time
         * comes from "eta" if present, else is computed from "departureTime" against liveTime,
         * else stays empty. A null entry gives a null name and an empty time.
         */
        @JvmStatic
        @Throws(ParseException::class, JSONException::class)
        fun parseDeparture(departure: JSONObject?, liveTime: String?): Departure {
            val result = Departure()
            result.name = departure?.getString("destination")
            var stringRes = ""
            if (departure != null && departure.has("eta")) {
                stringRes = departure.getString("eta")
                // A colon-separated eta loses its last part: "10:17:30" becomes "10:17", and "5"
                // stays "5".
                if (stringRes.contains(":")) {
                    stringRes = stringRes.substring(0, stringRes.lastIndexOf(':'))
                }
            } else if (departure != null && departure.has("departureTime")) {
                val expectedTime = departure.getString("departureTime")
                // Without a live time there is nothing to compare "departureTime" against, so the
                // time is left empty.
                if (liveTime != null) {
                    // kk is the 1–24 hour field. Both times fall on the same parsed date, so 10:05
                    // live against 10:17 expected gives 12 minutes. A departure after midnight with a
                    // live time before it falls on the next day.
                    val simpleDate = SimpleDateFormat("kk:mm", Locale.UK)
                    val nextDate = simpleDate.parse(liveTime)
                    val startDate = simpleDate.parse(expectedTime)
                    var diff = ((startDate.time - nextDate.time) / 1000 / 60).toInt()
                    // A gap of more than twelve hours in the past is taken as the next day: a diff
                    // of -1425 minutes becomes 15.
                    if (diff < -12 * 60) {
                        diff += 24 * 60
                    }
                    stringRes = "" + diff
                }
            }
            result.time = stringRes
            return result
        }
    }

}
