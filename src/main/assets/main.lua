-- The example: calls cydeniaLib and each function of both plugins, and prints what comes back.
local function show(value, indent)
  indent = indent or ""
  if type(value) ~= "table" then return tostring(value) end
  local lines = { "{" }
  for k, v in pairs(value) do
    lines[#lines + 1] = indent .. "  " .. tostring(k) .. " = " .. show(v, indent .. "  ")
  end
  lines[#lines + 1] = indent .. "}"
  return table.concat(lines, "\n")
end

local packages = cydeniaLib.getInstalledPackages()
print("installed packages: " .. table.concat(packages, ", "))

local store = require "plugin.cydenia.google_nbo"
store.SetDebugMode(true)
print("is_client_ready before init: " .. tostring(store.is_client_ready()))
print("get_purchases_sync: " .. show(store.get_purchases_sync{ kind = "subs" }))
local function on_billing(event)
  print("billing_event: " .. show(event))
  if event.phase == "init" then
    print("is_client_ready: " .. tostring(store.is_client_ready()))
    store.get_products_data{ kind = "inapp", product_ids = { "coins" }, listener = on_billing }
    store.get_purchases{ kind = "inapp", listener = on_billing }
    store.get_purchases_history{ kind = "subs", listener = on_billing }
  end
end
store.init{ listener = on_billing }

local nu = require "plugin.cydenia.nativeutils"
nu.SetDebugMode(true)
print("android id: " .. nu.get_android_id() .. ", hashed: " .. nu.get_android_id(true))
print("random UUID: " .. nu.get_random_UUID())
print("advertising id: " .. nu.getAdvertisingId())
print("stored advertising id: " .. tostring((nu.getStoredAdvertisingId())))
print("isPackageInstalled " .. packages[1] .. ": " .. tostring(nu.isPackageInstalled(packages[1])))
print("isPackageInstalled \"\": " .. tostring(nu.isPackageInstalled("")))
nu.get_appsetid{ listener = function(event) print("native_utils_event: " .. show(event)) end }
Runtime:addEventListener("AdvertisingIdEvent", function(event)
  print("AdvertisingIdEvent: " .. show(event))
  print("stored advertising id: " .. tostring((nu.getStoredAdvertisingId())))
end)
print("requestAdvertisingId_async: " .. tostring(nu.requestAdvertisingId_async()))
