-- Helpers shared by the card-recording scripts. The host joins utils, lua_state, area_processor,
-- strategy_standard, strategy_guandan, game_logic and main into one chunk in that order, so the
-- tables each file declares are seen by the files after it.
local Utils = {}

-- Card labels as base_card and card_config name them, highest first.
Utils.CARD_ORDER = { "L", "E", "D", "X", "2", "A", "K", "Q", "J", "10", "9", "8", "7", "6", "5", "4", "3" }

local order_index = {}
for index, label in ipairs(Utils.CARD_ORDER) do
  order_index[label] = index
end

function Utils.contains_any(text, words)
  text = type(text) == "string" and text or ""
  for _, word in ipairs(words) do
    if string.find(text, word, 1, true) then
      return true
    end
  end
  return false
end

-- A sorted copy, in CARD_ORDER; labels outside it go last, by name.
function Utils.sorted(labels)
  local copy = {}
  for index, label in ipairs(labels) do
    copy[index] = label
  end
  table.sort(copy, function(a, b)
    local ia, ib = order_index[a] or #Utils.CARD_ORDER + 1, order_index[b] or #Utils.CARD_ORDER + 1
    if ia ~= ib then
      return ia < ib
    end
    return a < b
  end)
  return copy
end

-- The labels of a that b does not hold, each copy of a label counted on its own.
function Utils.difference(a, b)
  local left = {}
  for _, label in ipairs(b) do
    left[label] = (left[label] or 0) + 1
  end
  local result = {}
  for _, label in ipairs(a) do
    if (left[label] or 0) > 0 then
      left[label] = left[label] - 1
    else
      result[#result + 1] = label
    end
  end
  return result
end

-- card_config is the flat JSON object of label counts the settings send, e.g. {"D":1,"2":4}.
function Utils.parse_card_config(text)
  local counts = {}
  if type(text) ~= "string" then
    return counts
  end
  for label, count in string.gmatch(text, '"([^"]+)"%s*:%s*(-?%d+)') do
    counts[label] = math.tointeger(tonumber(count))
  end
  return counts
end
